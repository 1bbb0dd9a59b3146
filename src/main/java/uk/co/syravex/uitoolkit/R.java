package uk.co.syravex.uitoolkit;

public final class R
{
    public static final class attr
	{
        /** The filter color. */
        public static final int filterColor=0x7f020068;
        /** The code for the color filter. */
        public static final int filterColorValue=0x7f020069;
        /** The glow color. */
        public static final int glowColor=0x7f02006b;
        /** The size of border around a glow. */
        public static final int glowMargin=0x7f02006c;
        /** A boolean value to determine if the parent receives the touches. */
        public static final int clickParentFilter=0x7f02003f;
        /** The resourceId of the control to filter when pressed, can be any, but intended for a parent */
        public static final int parentCtrlFilter=0x7f0200c0;
        /** The resourceId of the control whose touches make the glow, can be any, but intended for a parent */
        public static final int parentCtrlGlow=0x7f0200c1;
        /** A boolean value to determine if the parent receives the touches. */
        public static final int clickParentGlow=0x7f020040;
    }
    public static final class id
	{
        public static final int dark=0x7f070040;
        public static final int light=0x7f070076;
    }
    public static final class string
	{
        public static final int app_name=0x7f0b0013;
    }
    public static final class styleable
	{
        /** Attributes that can be used with a FilterImageView.
        @see #FilterImageView_clickParentFilter
        @see #FilterImageView_filterColor
        @see #FilterImageView_filterColorValue
        @see #FilterImageView_parentCtrlFilter
         */
        public static final int[] FilterImageView={
			0x7f02003f, 0x7f020068,
			0x7f020069, 0x7f0200c0
		};
        public static final int FilterImageView_clickParentFilter=0;
        public static final int FilterImageView_filterColor=1;
        public static final int FilterImageView_filterColorValue=2;
        public static final int FilterImageView_parentCtrlFilter=3;
        /** Attributes that can be used with a GlowImageView.
        @see #GlowImageView_clickParentGlow
        @see #GlowImageView_glowColor
        @see #GlowImageView_glowMargin
        @see #GlowImageView_parentCtrlGlow
         */
        public static final int[] GlowImageView={
			0x7f020040, 0x7f02006b,
			0x7f02006c, 0x7f0200c1
		};
        public static final int GlowImageView_clickParentGlow=0;
        public static final int GlowImageView_glowColor=1;
        public static final int GlowImageView_glowMargin=2;
        public static final int GlowImageView_parentCtrlGlow=3;
    }
}
