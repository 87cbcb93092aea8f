package us.belberen.southafricamaps;

import com.bumptech.glide.GlideBuilder;

/**
 * Glide reads this setting while building its shared instance.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(GlideBuilder builder) {
        // Decode images as ARGB_8888, four bytes per pixel with full alpha, in place of a smaller
        // format.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
