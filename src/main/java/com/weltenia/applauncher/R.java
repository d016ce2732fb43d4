package com.weltenia.applauncher;

public final class R {
	
	private R() {
		
	}
	
	public static final class anim {
		
		private anim() {
			
		}
		
		public static int lib_launcher_dialog_enter = 0x7f020022;
		public static int lib_launcher_dialog_exit = 0x7f020023;
	}
	
	public static final class drawable {
		
		private drawable() {
			
		}
		
		public static int lib_launcher_button_download = 0x7f080125;
		public static int lib_launcher_button_run = 0x7f080126;
		public static int lib_launcher_handle_background = 0x7f080127;
		public static int lib_launcher_handle_button = 0x7f080128;
		public static int lib_launcher_loading = 0x7f080129;
		public static int lib_launcher_transparent_background = 0x7f08012a;
		
	}
	
	public static final class id {
		
		private id() {
			
		}
		
		public static int lib_launcher_blank = 0x7f0a010d;
		public static int lib_launcher_close_button = 0x7f0a010e;
		public static int lib_launcher_content = 0x7f0a010f;
		public static int lib_launcher_handle = 0x7f0a0110;
		public static int lib_launcher_listview = 0x7f0a0111;
		public static int lib_launcher_row_item = 0x7f0a0112;
		public static int lib_launcher_slidingdrawer = 0x7f0a0113;
	}
	
	public static final class layout {
		
		private layout() {
			
		}
		
		public static int lib_launcher_main = 0x7f0d004a;
		public static int lib_launcher_row = 0x7f0d004b;
	}
	
	public static final class string {
		
		private string() {
			
		}
		
		public static int lib_launcher_blank_message = 0x7f1200fb;
		public static int lib_launcher_close_button_text = 0x7f1200fc;
	}
	
	public static final class style {
		
		private style() {
			
		}
		
		public static int Animation_SlideInDialog = 0x7f130006;
		public static int Launcher_Dialog = 0x7f1300ee;
		public static int Launcher_Dialog_Handle = 0x7f1300ef;
		public static int Launcher_Dialog_Handle_Button = 0x7f1300f0;
	}
	
}
