/*
 * Supplies the Cast framework with session options through the e2.f_2 provider interface.
 * getCastOptions first builds the media options, whose notification settings carry a
 * MediaIntentReceiver class name and one f3.b_2.S value per icon, size and label slot. It then
 * passes those options into a new e2.c_2 together with fixed flags and the receiver app id string,
 * and it offers no extra session providers.
 */
package com.personal.iptv;

import android.content.Context;

import com.google.android.gms.internal.cast.e_2;

import f2.a_2;

import java.util.ArrayList;
import java.util.List;

public final class CastOptionsProvider implements e2.f_2 {

    @Override
    public List<e_2> getAdditionalSessionProviders(Context context) {
        // Returning null means no additional session providers; callers get null rather than an
        // empty list.
        return null;
    }

    @Override
    public e2.c_2 getCastOptions(Context context) {
        // Each notification slot gets whatever f3.b_2.S returns for a key named after that slot,
        // so the drawable and string choices follow those keys rather than literals here.
        a_2 mediaOptions = new a_2(
                "com.google.android.gms.cast.framework.media.MediaIntentReceiver",
                null,
                null,
                new f2.f_2(
                        f2.f_2.P,
                        f2.f_2.Q,
                        10000L,
                        null,
                        f3.b_2.S("smallIconDrawableResId"),
                        f3.b_2.S("stopLiveStreamDrawableResId"),
                        f3.b_2.S("pauseDrawableResId"),
                        f3.b_2.S("playDrawableResId"),
                        f3.b_2.S("skipNextDrawableResId"),
                        f3.b_2.S("skipPrevDrawableResId"),
                        f3.b_2.S("forwardDrawableResId"),
                        f3.b_2.S("forward10DrawableResId"),
                        f3.b_2.S("forward30DrawableResId"),
                        f3.b_2.S("rewindDrawableResId"),
                        f3.b_2.S("rewind10DrawableResId"),
                        f3.b_2.S("rewind30DrawableResId"),
                        f3.b_2.S("disconnectDrawableResId"),
                        f3.b_2.S("notificationImageSizeDimenResId"),
                        f3.b_2.S("castingToDeviceStringResId"),
                        f3.b_2.S("stopLiveStreamStringResId"),
                        f3.b_2.S("pauseStringResId"),
                        f3.b_2.S("playStringResId"),
                        f3.b_2.S("skipNextStringResId"),
                        f3.b_2.S("skipPrevStringResId"),
                        f3.b_2.S("forwardStringResId"),
                        f3.b_2.S("forward10StringResId"),
                        f3.b_2.S("forward30StringResId"),
                        f3.b_2.S("rewindStringResId"),
                        f3.b_2.S("rewind10StringResId"),
                        f3.b_2.S("rewind30StringResId"),
                        f3.b_2.S("disconnectStringResId"),
                        null,
                        false,
                        false),
                false,
                false
        );
        // Runs before construction: if the static e2.c_2.z is null, it throws NullPointerException
        // with this fixed message and no options object is returned.
        if (e2.c_2.z == null) {
            throw new NullPointerException("use Optional.orNull() instead of Optional.or(null)");
        }
        // The two new ArrayLists are separate empty lists, and the last two arguments reuse the
        // statics e2.c_2.x and e2.c_2.y.
        return new e2.c_2(
                "CC1AD845",
                new ArrayList(),
                false,
                new d2.i_2(),
                true,
                mediaOptions,
                true,
                0.05000000074505806,
                false,
                false,
                false,
                new ArrayList(),
                true,
                false,
                e2.c_2.x,
                e2.c_2.y
        );
    }
}
