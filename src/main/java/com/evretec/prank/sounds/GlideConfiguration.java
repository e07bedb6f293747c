package com.evretec.prank.sounds;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// Decoded images keep the full 32-bit ARGB format and are not reduced to a smaller one.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
