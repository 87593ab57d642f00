/*
 * Checks that weak biometrics or the device credential can be used and reports
 * HardwareUnavailableOrDisabled at once when they cannot. Otherwise it shows a BiometricPrompt
 * whose outcome reaches the callback on the main thread.
 */
package com.mirobex.app.util

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** Asks for the device's biometrics or screen lock before a protected action. */
object BiometricAuthenticator {
    /**
     * Allowing DEVICE_CREDENTIAL means the prompt needs no negative button; without it,
     * PromptInfo.Builder.build would throw unless setNegativeButtonText were added.
     */
    private const val AUTHENTICATORS = Authenticators.BIOMETRIC_WEAK or Authenticators.DEVICE_CREDENTIAL

    sealed class Result {
        object Success : Result()
        class Failure(val message: String) : Result()
        object HardwareUnavailableOrDisabled : Result()
        object Cancelled : Result()
    }

    fun authenticate(title: String, activity: FragmentActivity, callback: (Result) -> Unit) {
        if (BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS) != BiometricManager.BIOMETRIC_SUCCESS) {
            callback(Result.HardwareUnavailableOrDisabled)
            return
        }
        // Only success and errors reach the callback; a rejected attempt leaves the prompt open.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            // Both user and system cancellation map to Cancelled; any other error, such as a
            // lockout, becomes Failure with the system's text.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = callback(
                if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_CANCELED) Result.Cancelled
                else Result.Failure(errString.toString())
            )

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = callback(Result.Success)
        }).authenticate(BiometricPrompt.PromptInfo.Builder().setTitle(title).setAllowedAuthenticators(AUTHENTICATORS).build())
    }
}
