package com.amazon.geo.mapsv2.support;

public final class R {
	private R() {
	}

	public static final class attr {
		private attr() {
		}

		public static final int amzn_cameraBearing = 0x7f04002f;
		public static final int amzn_cameraTargetLat = 0x7f040030;
		public static final int amzn_cameraTargetLng = 0x7f040031;
		public static final int amzn_cameraTilt = 0x7f040032;
		public static final int amzn_cameraZoom = 0x7f040033;
		public static final int amzn_liteMode = 0x7f040034;
		public static final int amzn_mapType = 0x7f040035;
		public static final int amzn_uiCompass = 0x7f040036;
		public static final int amzn_uiMapToolbar = 0x7f040037;
		public static final int amzn_uiRotateGestures = 0x7f040038;
		public static final int amzn_uiScrollGestures = 0x7f040039;
		public static final int amzn_uiTiltGestures = 0x7f04003a;
		public static final int amzn_uiZoomControls = 0x7f04003b;
		public static final int amzn_uiZoomGestures = 0x7f04003c;
		public static final int amzn_useViewLifecycle = 0x7f04003d;
		public static final int amzn_zOrderOnTop = 0x7f04003e;
	}

	public static final class bool {
		private bool() {
		}

		public static final int amazon_maps_class_replacer = 0x7f050003;
	}

	public static final class id {
		private id() {
		}

		public static final int amzn_hybrid = 0x7f09006c;
		public static final int amzn_none = 0x7f09006d;
		public static final int amzn_normal = 0x7f09006e;
		public static final int amzn_satellite = 0x7f09006f;
		public static final int amzn_terrain = 0x7f090070;
	}

	public static final class integer {
		private integer() {
		}

		public static final int amazon_maps_services_version = 0x7f0a0002;
	}

	public static final class string {
		private string() {
		}

		public static final int amazon_maps_api_build = 0x7f0f002a;
		public static final int amazon_maps_service_missing_manual_message = 0x7f0f002b;
		public static final int amazon_maps_service_missing_message = 0x7f0f002c;
		public static final int amazon_maps_service_missing_title = 0x7f0f002d;
		public static final int amazon_maps_service_update_manual_message = 0x7f0f002e;
		public static final int amazon_maps_service_update_message = 0x7f0f002f;
		public static final int amazon_maps_service_update_title = 0x7f0f0030;
		public static final int amazon_maps_unhandled_title = 0x7f0f0031;
		public static final int amazon_maps_update = 0x7f0f0032;
	}

	public static final class styleable {
		private styleable() {
		}

		public static final int AmznMapAttrs_amzn_cameraBearing = 0;
		public static final int AmznMapAttrs_amzn_cameraTargetLat = 1;
		public static final int AmznMapAttrs_amzn_cameraTargetLng = 2;
		public static final int AmznMapAttrs_amzn_cameraTilt = 3;
		public static final int AmznMapAttrs_amzn_cameraZoom = 4;
		public static final int AmznMapAttrs_amzn_liteMode = 5;
		public static final int AmznMapAttrs_amzn_mapType = 6;
		public static final int AmznMapAttrs_amzn_uiCompass = 7;
		public static final int AmznMapAttrs_amzn_uiMapToolbar = 8;
		public static final int AmznMapAttrs_amzn_uiRotateGestures = 9;
		public static final int AmznMapAttrs_amzn_uiScrollGestures = 10;
		public static final int AmznMapAttrs_amzn_uiTiltGestures = 11;
		public static final int AmznMapAttrs_amzn_uiZoomControls = 12;
		public static final int AmznMapAttrs_amzn_uiZoomGestures = 13;
		public static final int AmznMapAttrs_amzn_useViewLifecycle = 14;
		public static final int AmznMapAttrs_amzn_zOrderOnTop = 15;
		public static final int[] AmznMapAttrs = { 0x7f04002f, 0x7f040030, 0x7f040031,
				0x7f040032, 0x7f040033, 0x7f040034, 0x7f040035, 0x7f040036, 0x7f040037, 0x7f040038,
				0x7f040039, 0x7f04003a, 0x7f04003b, 0x7f04003c, 0x7f04003d, 0x7f04003e };
	}
}
