/*
 * Looks up the number's contact photo on the main looper, so the answer always comes later and
 * never inside resolve. A null number skips the lookup. The listener is always called once, with
 * an empty array when no photo is found and a single AvatarInfo otherwise.
 */
package storage;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.phonedata.ContactStorage;
import phonecontacts.PersistentContactsObserver;

/**
 * Finds the avatar of a number in the photo of the phone contact that has it, and answers on the
 * main looper: with the photo, or with none.
 */
public class AvatarResolver {

    public static final AvatarResolver instance = new AvatarResolver();

    public void resolve(final ContactStorage.AvatarListener listener, final String number) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Bitmap photo = number == null ? null : PersistentContactsObserver.getInstance().loadPhoto(number);
            listener.onAvatarResolved(new ContactStorage.AvatarRequest(number), photo == null
                    ? new ContactStorage.AvatarInfo[0] : new ContactStorage.AvatarInfo[]{new ContactStorage.AvatarInfo(photo)});
        });
    }
}
