/*
 * Decides whether the registration form may be submitted from its current field values.
 */
package com.chat.login.ui;

final class RegistrationInputPolicy {
    private RegistrationInputPolicy() {
    }

    static boolean canSubmit(String countryCode, String account, String code,
                             String password, String name, boolean agreement, boolean loading) {
        // Mainland China numbers must have exactly 11 digits
        boolean phoneOk = !"86".equals(countryCode) || (account != null && account.length() == 11);
        // Length 8 to 20 inclusive; 7 characters fails, 20 passes.
        boolean passwordOk = password != null && password.length() >= 8 && password.length() <= 20;
        // A non-86 code only needs a non-empty account. The name must contain a non-whitespace
        // character.
        return phoneOk && account != null && !account.isEmpty()
                && code != null && !code.isEmpty()
                && name != null && !name.trim().isEmpty()
                && passwordOk && agreement && !loading;
    }
}
