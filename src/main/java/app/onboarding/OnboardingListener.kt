/*
 * Implemented by the activity; PurchaseFragment casts its activity to it and calls
 * onOnboardingCompleted when the screen closes after onboarding.
 */
package app.onboarding

/**
 * What the onboarding screens ask of their activity: Skip finishes onboarding, and the last step
 * (for a premium user, or on leaving the purchase screen) completes it.
 */
interface OnboardingListener {
    fun onOnboardingFinished()
    fun onOnboardingCompleted()
}
