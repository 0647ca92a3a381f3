/*
 * Promotion screen with a download button that hands a fixed APK address to whatever app handles
 * ACTION_VIEW. The background and the button position are scaled from the screen width against a
 * 1080-by-1920 design, so getScreenSize must fill PHONE_WIDTH before initView uses it.
 */
package com.valdatec.watch.app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.valdatec.watch.app.R;
import com.valdatec.watch.app.utils.Logger;

public class MBSportRecordActivity  extends BaseActivity {


  private final String DOWNLOAD_URI ="https://resource.watchvendor.example/androidapp/V2/IDOAP4WATCHv26.apk";
  private int PHONE_WIDTH;
  private int  PHONE_HEIGHT;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mb_sport_record);
    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon_titlebar_back);
    // The order matters because initView reads PHONE_WIDTH, which is still 0 until getScreenSize
    // has run.
    getScreenSize();
    initView();

  }

  private void initView() {

    View downloadButton = findViewById(R.id.bt_now_download);
    downloadButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Logger.i("MBSportRecordActivity","麦步运动，开始下载！");
        Uri uri = Uri.parse(DOWNLOAD_URI);
        // The https URI is sent to the system to resolve, so the download happens in another app,
        // not in this activity.
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
      }
    });

    View MBView = findViewById(R.id.ll_mbbg_sport);
    LinearLayout.LayoutParams MBParams =(LinearLayout.LayoutParams) MBView.getLayoutParams();
    // The height keeps the 1080:1920 design ratio. For example, a width of 720 pixels gives
    // 720/1080*1920 = 1280.
    MBParams.height = (int)(PHONE_WIDTH/1080d*1920d);
    MBParams.weight = PHONE_WIDTH;
    MBView.setLayoutParams(MBParams);
    MBView.requestLayout();


    LinearLayout.LayoutParams buttomlp = (LinearLayout.LayoutParams)downloadButton.getLayoutParams();
    // The margins are design offsets scaled by width. At 720 pixels wide, the left margin is
    // 720/1080*660 = 440 and the top margin is 720/1080*1320 = 880.
    buttomlp.setMargins((int)(PHONE_WIDTH/1080d*660d),(int)(PHONE_WIDTH/1080d*1320d),0,0);
    downloadButton.setLayoutParams(buttomlp);
    downloadButton.requestLayout();

  }

  private void getScreenSize() {

    final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();
    // These are the default display's size in pixels.
    PHONE_WIDTH = display.getWidth();
    PHONE_HEIGHT = display.getHeight();

  }

}
