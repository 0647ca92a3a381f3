package com.umeng.message.push;

public final class R
{
	public static final class string
	{
		public static final int app_name = 2131755049;
		
		private string()
		{
		}
	}
	
	public static final class id
	{
		public static final int notification_bar_image = 2131296537;
		public static final int u_push_notification_banner_image = 2131296761;
		public static final int u_push_notification_content = 2131296762;
		public static final int u_push_notification_icon = 2131296763;
		public static final int u_push_notification_title = 2131296764;
		public static final int u_push_notification_top = 2131296765;
		
		private id()
		{
		}
	}
	
	public static final class layout
	{
		public static final int upush_bar_image_notification = 2131493061;
		public static final int upush_notification_banner = 2131493062;
		
		private layout()
		{
		}
	}
	
	private R()
	{
	}
}
