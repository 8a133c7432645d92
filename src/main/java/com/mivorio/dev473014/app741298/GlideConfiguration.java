package com.mivorio.dev473014.app741298;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// Asks Glide to prefer ARGB_8888 decoding: full colour and alpha at four bytes per pixel.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}

}
