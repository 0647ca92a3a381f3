/*
 * Shows a full-width dialog with the details of one watch app (name, installed version, HTML
 * description and icon) and buttons to open its web page, uninstall it over Bluetooth, open its
 * settings, download a newer version, or share it to WeChat. newInstance packs the app, the
 * installed version and a type into the arguments, and onCreate unpacks them. onCreateView fills
 * the views and creates the WeChat API. onViewCreated routes the buttons to one shared click
 * listener. Uninstall and settings need a live BLE connection, or they wait for one through a
 * ConnDialogFragment. Results reach the host only while it is an attached MWatchActivty.
 */
package com.valdatec.watch.app.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.api.nble.event.EventBleConnStateChange;
import com.api.nble.helper.BleHelper;
import com.api.nble.service.IResponse;
import com.api.nble.wtop.RspStatusEntity;
import com.valdatec.watch.app.R;
import com.valdatec.watch.app.activity.MWatchActivty;
import com.valdatec.watch.app.activity.TempAppSettingsActivity;
import com.valdatec.watch.app.activity.WebAppInfoActivity;
import com.valdatec.watch.app.bean.db.RstUserAppInfo;
import com.valdatec.watch.app.utils.DownLoadManager;
import com.valdatec.watch.app.utils.SecurityUtils;
import com.valdatec.watch.app.wxapi.WXEntryActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppDetailDialogFragment extends DialogFragment {

    private static final String KEY_APP = "app";
    private static final String KEY_OLD_VERSION = "old_version";
    private static final String ARG_TYPE = "arg_type";
    private RstUserAppInfo userAppInfo;
    /**
     * The installed version code. It is shown formatted through SecurityUtils.getVersion and
     * compared with the app's appversion to decide whether the update button appears.
     */
    private int oldVersion;
    /**
     * Only used to choose the settings button label: 2 selects label_app2_settings, and any other
     * value selects label_app_settings.
     */
    private int type;
    /**
     * Set in onAttach only when the host is an MWatchActivty and cleared in onDetach; while it is
     * null, drop and update results are silently not reported.
     */
    private MWatchActivty watchActivty;

    private IWXAPI api;

    /**
     * Use this instead of the constructor: onCreate reads every field from the arguments, which
     * are restored when the fragment is recreated.
     */
    public static AppDetailDialogFragment newInstance(RstUserAppInfo userAppInfo, int oldVersion, int type) {
        AppDetailDialogFragment fragment = new AppDetailDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_APP, userAppInfo);
        bundle.putInt(KEY_OLD_VERSION, oldVersion);
        bundle.putInt(ARG_TYPE, type);
        fragment.setArguments(bundle);
        return fragment;
    }

    public AppDetailDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the style is in place before the dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.MDialog);
        if (getArguments() != null) {
            userAppInfo = getArguments().getParcelable(KEY_APP);
            oldVersion = getArguments().getInt(KEY_OLD_VERSION);
            type = getArguments().getInt(ARG_TYPE);
        }
    }

    @Override
    public void onStart() {
        // Stretches the window to the screen width by editing its layout attributes before
        // super.onStart, which shows the dialog.
        if (getDialog() != null)
            getDialog().getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels;
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setWindowAnimations(R.style.mDialogAnim);
        View view = inflater.inflate(R.layout.fragment_app_detail_dialog, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        // userAppInfo is dereferenced without a check, so the fragment must be created through
        // newInstance with a non-null app.
        title.setText(userAppInfo.getAppname());
        TextView currVersion = (TextView) view.findViewById(R.id.curVerion);
        currVersion.setVisibility(View.VISIBLE);
        currVersion.setText(" V" + SecurityUtils.getVersion(oldVersion));
        TextView content = (TextView) view.findViewById(R.id.tvInfo);
        // With a null description the text view keeps its layout default.
        if (userAppInfo.getAppdesc() != null)
            content.setText(Html.fromHtml(userAppInfo.getAppdesc()));
        ImageView appIcon = (ImageView) view.findViewById(R.id.imgIcon);

        // The default icon serves both while loading and when the load fails.
        Picasso.with(getActivity()).load(userAppInfo.getAppicon()).placeholder(R.mipmap.icon_app_default).error(R.mipmap.icon_app_default).into(appIcon);

        // Created here and used later by share2weixin; the share button can only be clicked after
        // this view exists.
        api = WXAPIFactory.createWXAPI(getActivity(), WXEntryActivity.APP_ID, true);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.btnUpdateNow).setOnClickListener(onClickListener);
        TextView btnUninstall = (TextView) view.findViewById(R.id.btnUninstall);
        view.findViewById(R.id.btnShare).setOnClickListener(onClickListener);
        TextView btnSettings = (TextView) view.findViewById(R.id.btnSettings);
        btnSettings.setText(getString(type == 2 ? R.string.label_app2_settings : R.string.label_app_settings));
        // The settings button is hidden when there is no settings URL, although its click opens
        // TempAppSettingsActivity by app id and does not use that URL.
        if (!TextUtils.isEmpty(userAppInfo.getSettingsurl()))
            btnSettings.setOnClickListener(onClickListener);
        else
            btnSettings.setVisibility(View.GONE);
        // Update-now opens the app's web page, so it is hidden when there is no app_url.
        if (TextUtils.isEmpty(userAppInfo.getApp_url()))
            view.findViewById(R.id.btnUpdateNow).setVisibility(View.GONE);
        btnUninstall.setText(getString(R.string.label_uninstall_app));

        btnUninstall.setOnClickListener(onClickListener);

        // Shows the update button only for a strictly newer version; for example, appversion 5
        // against installed 4 shows it, and 4 against 4 does not.
        if (userAppInfo.getAppversion().intValue() > oldVersion) {
            TextView btnUpdate = (TextView) view.findViewById(R.id.btnUpdateApp);
            btnUpdate.setVisibility(View.VISIBLE);
            btnUpdate.setOnClickListener(onClickListener);
            btnUpdate.setText(getString(R.string.label_update_app));
        }
        super.onViewCreated(view, savedInstanceState);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Dispatches by view id; every button wired in onViewCreated shares this listener.
            switch (v.getId()) {
                case R.id.btnUpdateNow:
                    WebAppInfoActivity.jump2MeFromBottom(AppDetailDialogFragment.this.getActivity(), userAppInfo.getApp_url(), userAppInfo);
                    break;
                case R.id.btnUninstall:
                    // Uninstall first needs the Bluetooth adapter enabled; if it is off, the user
                    // is asked to turn it on and nothing else happens.
                    if (!BleHelper.getInstance().isBleEnable()) {
                        BleHelper.askUserOpenBle(getActivity(), 1);
                        return;
                    }

                    if (!EventBleConnStateChange.isRealyConnected(BleHelper.getInstance().getBleConnState())) {
                        ConnDialogFragment fragment = ConnDialogFragment.newInstance(getString(R.string.label_action_uninstall));
                        // onCheck runs the uninstall and returns true only once the connection is
                        // real; otherwise it returns false and does nothing.
                        fragment.setCheckListener(new ConnDialogFragment.OnCheckListener() {

                            @Override
                            public boolean onCheck() {
                                if (EventBleConnStateChange.isRealyConnected(BleHelper.getInstance().getBleConnState())) {
                                    uninstall(userAppInfo.getIntAppid());
                                    return true;
                                }
                                return false;
                            }

                        });
                        fragment.show(getActivity().getFragmentManager(), "conn");
                        return;
                    }
                    uninstall(userAppInfo.getIntAppid());
                    break;
                case R.id.btnSettings:
                    // Settings checks only the connection state, not whether the adapter is
                    // enabled.
                    if (!EventBleConnStateChange.isRealyConnected(BleHelper.getInstance().getBleConnState())) {

                        ConnDialogFragment fragment = ConnDialogFragment.newInstance(getString(R.string.label_action_open_config));
                        fragment.setCheckListener(new ConnDialogFragment.OnCheckListener() {

                            @Override
                            public boolean onCheck() {
                                if (EventBleConnStateChange.isRealyConnected(BleHelper.getInstance().getBleConnState())) {
                                    TempAppSettingsActivity.jumpToMe(AppDetailDialogFragment.this.getActivity(), userAppInfo.getAppid().intValue());
                                    return true;
                                }
                                return false;
                            }
                        });

                        fragment.show(getActivity().getFragmentManager(), "conn");
                        return;
                    }
                    TempAppSettingsActivity.jumpToMe(AppDetailDialogFragment.this.getActivity(), userAppInfo.getAppid().intValue());
                    break;
                case R.id.btnUpdateApp:
                    DownLoadManager downLoadManager = new DownLoadManager(getActivity());
                    // The app id is sent as a string. On success the host is told about the new
                    // version and the update button is hidden through v.post, so the view change
                    // runs on the UI thread.
                    downLoadManager.downloadApp(userAppInfo.getAppid() + "", new DownLoadManager.OnInstallListener() {
                        @Override
                        public void onSuccess(int i) {
                            onUpdataSuccess();
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    v.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onFailed() {
                            // toastMsg switches to the UI thread and skips the toast if the
                            // fragment is already detached; the text comes from the button's
                            // context, which outlives the fragment.
                            toastMsg(v.getContext().getString(R.string.label_update_fail));
                        }
                    }, getString(R.string.label_action_update));
                    break;
                case R.id.btnShare:
                    // The two callbacks differ only in the WeChat scene: a chat session or the
                    // timeline.
                    ShareFragment shareFragment = new ShareFragment();
                    shareFragment.setOnShareLinener(new ShareFragment.OnShareLinener() {
                        @Override
                        public void onShareFrend() {
                            share2weixin(SendMessageToWX.Req.WXSceneSession);
                        }

                        @Override
                        public void onShareFrendCircle() {
                            share2weixin(SendMessageToWX.Req.WXSceneTimeline);
                        }
                    });
                    shareFragment.show(getFragmentManager(), "share_fragment");
                    break;
            }
        }
    };


    /**
     * The progress dialog of the latest uninstall; it is replaced on each call and closed by
     * either the timeout or onException.
     */
    InstallAppFragment installAppFragment;

    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    // Fallback when the watch does not answer in time: close the dialogs and treat the app as removed.
    // The user may have left the screen meanwhile (stopped, or recreated and this instance
    // detached), so each dialog still added is closed allowing state loss.
    Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (isAdded())
                dismissAllowingStateLoss();
            onDropSuccess();
            if (installAppFragment.isAdded())
                installAppFragment.dismissAllowingStateLoss();
        }
    };

    /**
     * The timeout is armed before the command is sent, so it is already pending even if the
     * response comes back at once. onResponse does nothing (the watch sends no reply to an
     * uninstall), so after 3000 ms the timeout closes the dialogs and reports the app as dropped.
     * Only onException cancels it.
     */
    private void uninstall(int... appId) {
        installAppFragment = InstallAppFragment.newInstance(getString(R.string.label_action_uninstall), true);
        installAppFragment.show(getFragmentManager(), "uninstall");

        // The window given to the watch: 3000 ms before the app is assumed removed.
        mHandler.postDelayed(timeout, 3000);

        BleHelper.getInstance().unInstallApp(new IResponse<RspStatusEntity>() {
            @Override
            public void onResponse(RspStatusEntity rspStatusEntity) {
            }

            @Override
            public void onException(int notifyCode) {
                // The alert shows notifyCode and offers only a confirm button, which just closes
                // it; cancelling the timeout below keeps the app from being reported as dropped.
                final AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(getActivity().getString(R.string.label_conn_error, getString(R.string.label_action_uninstall)), getString(R.string.msg_watch_os_app_error, notifyCode + ""), "");
                alertDialogFragment.setCancelBtnShow(false);
                alertDialogFragment.setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialogFragment.dismiss();
                    }
                });
                alertDialogFragment.show(getFragmentManager(), "exception");
                installAppFragment.dismiss();
                mHandler.removeCallbacks(timeout);
            }
        }, appId);

    }

    /**
     * Reports the app id to the host so it can remove the app from its list; this does nothing
     * when the fragment is detached.
     */
    private void onDropSuccess() {
        if(watchActivty != null)
            watchActivty.onDropAppSuccess(userAppInfo.getAppid());
    }

    /**
     * Passes both the app id and the new appversion, so the host can record the version now
     * installed.
     */
    private void onUpdataSuccess() {
        if(watchActivty != null)
            watchActivty.onUpdateSuccess(userAppInfo.getAppid(), userAppInfo.getAppversion());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host leaves watchActivty null, which turns off result reporting.
        if (activity instanceof MWatchActivty)
            watchActivty = (MWatchActivty) activity;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        watchActivty = null;
    }

    /**
     * getActivity is checked on the calling thread and read again inside the runnable on the UI
     * thread.
     */
    private void toastMsg(final String msg) {
        if(getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            });
    }

    private void share2weixin(final int flag) {
        // Without WeChat installed, a toast is shown and nothing is loaded or sent.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(getActivity(), getString(R.string.label_not_installed_wechat), Toast.LENGTH_SHORT).show();
            return;
        }
        // The icon is loaded again as a bitmap for the thumbnail; if the load fails, the bundled
        // default icon is decoded instead, so a share is sent either way.
        Picasso.with(getActivity()).load(userAppInfo.getAppicon()).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                share(bitmap, flag);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_app_default);
                share(bitmap, flag);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });
    }

    private void share(Bitmap bitmap, int flag) {
        WXWebpageObject webPage = new WXWebpageObject();
        // The shared link is the app's web page, with its name as the title and its raw
        // description text.
        webPage.webpageUrl = userAppInfo.getApp_url();
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = userAppInfo.getAppname();
        msg.description = userAppInfo.getAppdesc();
        msg.setThumbImage(bitmap);

        // 构造一个req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds gives each request its own transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // flag is the scene chosen in the share dialog, either a session or the timeline.
        req.scene = flag;

        api.sendReq(req);
    }
}
