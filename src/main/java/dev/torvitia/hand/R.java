package dev.torvitia.hand;

public final class R {
	public static final class color {
		public static final int canvas_dark = 0x7f010000;
		public static final int canvas_light = 0x7f010001;
		public static final int logo = 0x7f010002;
		public static final int muted_dark = 0x7f010003;
		public static final int muted_light = 0x7f010004;
		public static final int plate = 0x7f010005;
		public static final int surface_dark = 0x7f010006;
		public static final int surface_light = 0x7f010007;
	}
	public static final class drawable {
		public static final int close = 0x7f020000;
		public static final int hand_icon = 0x7f020001;
		public static final int hand_small = 0x7f020002;
	}
	public static final class mipmap {
		public static final int ic_launcher = 0x7f030000;
	}
	public static final class string {
		public static final int see_description = 0x7f040000;
		public static final int see_label = 0x7f040001;
	}
	public static final class style {
		public static final int App = 0x7f050000;
	}
	public static final class xml {
		public static final int see = 0x7f060000;
	}
}
