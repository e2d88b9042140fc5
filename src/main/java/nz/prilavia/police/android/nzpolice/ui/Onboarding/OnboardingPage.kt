package nz.prilavia.police.android.nzpolice.ui.Onboarding

/**
 * Holds one onboarding screen's title, description text and drawable resource id.
 */
class OnboardingPage(val title: String, val description: String, val imageDrawable: Int)
{
}
