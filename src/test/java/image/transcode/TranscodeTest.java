/*
 * Robolectric tests for bitmap transcoding and cache keys. One test encodes a bitmap to PNG bytes
 * and decodes it back. Another queries the registry for a registered class pair, an assignable
 * pair and an unsupported pair. A third compares keys both by equality and by the SHA-256 bytes
 * they write through the digest helper.
 */
package image.transcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import app.engine.Resource;
import app.resource.ValueResource;

import bitmap.BitmapResource;

import keys.EmptySignature;
import keys.ObjectKey;
import load.Key;
import load.Options;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranscodeTest {

    @Test
    public void bitmapToBytesDecodesToSameSize() {
        List<Bitmap> pooled = new ArrayList<>();
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        // PNG is lossless, so the decoded image must keep the 30 by 20 size. The release callback
        // appends to pooled, so the expected count of 1 means the transcoder hands the source
        // bitmap back exactly once.
        Resource<byte[]> bytes = new BitmapBytesTranscoder(Bitmap.CompressFormat.PNG, 100)
                .transcode(BitmapResource.obtain(bitmap, pooled::add), new Options());
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes.get(), 0, bytes.getSize());
        assertEquals(30, decoded.getWidth());
        assertEquals(20, decoded.getHeight());
        assertEquals(1, pooled.size());
    }

    @Test
    public void registryFindsTranscoderOrIdentity() {
        TranscoderRegistry registry = new TranscoderRegistry();
        BitmapBytesTranscoder toBytes = new BitmapBytesTranscoder();
        registry.register(Bitmap.class, byte[].class, toBytes);
        assertSame(toBytes, registry.getTranscoder(Bitmap.class, byte[].class));
        Resource<String> text = new ValueResource<>("same");
        // The raw Resource cast lets the Resource<String> pass whatever generic type the returned
        // transcoder has. assertSame expects identity: String is assignable to CharSequence, so
        // the very same resource object comes back.
        assertSame(text, registry.getTranscoder(String.class, CharSequence.class).transcode((Resource) text, new Options()));
        try {
            // Nothing is registered for Drawable to byte[], and Drawable is not assignable to
            // byte[], so the lookup must throw IllegalArgumentException.
            registry.getTranscoder(Drawable.class, byte[].class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Feeds the key into a fresh SHA-256 instance, so two keys can be compared by the exact bytes
     * they contribute to a disk cache key.
     */
    private static byte[] digest(Key key) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        key.updateDiskCacheKey(digest);
        return digest.digest();
    }

    @Test
    public void keysDigestAndCompareByValue() throws Exception {
        assertEquals(new ObjectKey("a"), new ObjectKey("a"));
        assertNotEquals(new ObjectKey("a"), new ObjectKey("b"));
        assertArrayEquals(digest(new ObjectKey("a")), digest(new ObjectKey("a")));
        assertNotEquals(new String(digest(new ObjectKey("a"))), new String(digest(new ObjectKey("b"))));
        // A SHA-256 over no input must equal the digest of EmptySignature, which shows that it
        // writes no bytes at all.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(), digest(EmptySignature.getInstance()));
    }
}
