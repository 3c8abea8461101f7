/*
 * A process-wide singleton that resolves the account preference to a matching Account on each
 * call, so a removed account is noticed at once because nothing is cached between calls.
 */
package jp.quadevex.tamanegisoul.sa.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Finds the Google account chosen in the preferences.
 */
public final class AppAccountManager {

	private static AppAccountManager sSingleton;

	private Context mContext;

	/**
	 * The first context passed is kept for the life of the process; later arguments are ignored.
	 */
	public synchronized static AppAccountManager getInstance(Context context) {
		if (sSingleton == null) {
			sSingleton = new AppAccountManager(context);
		}
		return sSingleton;
	}

	private AppAccountManager(Context context) {
		mContext = context;
	}

	/**
	 * @return the Google account whose name is the account preference, or null if there is none
	 */
	public Account getAccount() {
		String name = PreferenceUtils.getString(mContext, "account");
		// Only com.google accounts are searched, the same type the settings list is built from; an
		// unset preference matches none and gives null.
		for (Account account : AccountManager.get(mContext).getAccountsByType("com.google")) {
			if (account.name.equals(name)) {
				return account;
			}
		}
		return null;
	}
}
