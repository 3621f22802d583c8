/*
 * Callback through which a chooser reports the Profile the user picked.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.callbacks;

import com.evtetia.lib.Profile;

public interface ProfileChooserListener
{
    void onProfileChosen(Profile selectedProfile);
}
