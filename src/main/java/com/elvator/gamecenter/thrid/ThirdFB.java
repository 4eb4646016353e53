/*
 * Bridges the game SDK to Facebook for sign-in, account binding, sharing and purchase event
 * logging. init reads the app id from the manifest meta-data, starts the Facebook SDK and creates
 * the shared CallbackManager, so it must run before any login or share. login stores the requested
 * type and source, then registers a LoginManager callback. On success, getUserInfo fetches the
 * profile and businessProcess routes it to GameCenterSDK or ThirdGPG. Results only arrive if the
 * host activity forwards its activity results to onActivityResult.
 */
package com.elvator.gamecenter.thrid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.elvator.gamecenter.GameCenterSDK;
import com.elvator.gamecenter.domain.ErrorCode;
import com.elvator.gamecenter.listener.IElvaTorListener;
import com.elvator.gamecenter.utils.Logger;
import com.elvator.gamecenter.utils.ElvaTorUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance, reached through getInstance, holds the Facebook state and the details of the
 * latest login request.
 */
public class ThirdFB {


    /**
     * Created lazily on the first getInstance call and never reset.
     */
    private static ThirdFB instance;
    /**
     * Created in init and shared by login and both share dialogs. It stays null if init returned
     * early, and onActivityResult then ignores results.
     */
    private CallbackManager mCallbackManager;
    /**
     * Set only by init. login(int) and purchase use it, so both depend on init having succeeded.
     */
    private Activity mActivity;
    /**
     * Access token from the last successful login. It is kept between calls, so the type 5 branch
     * reuses whatever the previous login stored.
     */
    private String newToken;
    /**
     * Facebook user id of the last successful login, read from the access token.
     */
    private String enterUserId;
    /**
     * Stays at its previous value when a login result carries no authentication token.
     */
    private String authenticationToken;
    /**
     * Selects the action in the callbacks and in businessProcess: 1, 2, 3, 4, 7, 10 and 5 each
     * take a different path. It is read when the callback fires, so a later login call changes how
     * an earlier pending result is handled.
     */
    private int type;
    /**
     * Empty until init finds the meta-data value. login fails fast while it is empty.
     */
    private String mAppId;
    /**
     * Passed through to listener and GameCenterSDK calls so the caller can match results to
     * requests.
     */
    private int source;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized ThirdFB getInstance() {
        if (instance == null) {
            instance = new ThirdFB();
        }
        return instance;
    }


    /**
     * Uses the activity saved by init and a source of 0.
     */
    public void login(int type) {
        login( mActivity, type, 0);
    }
    /**
     * Records type and source in fields before anything else, because the asynchronous callbacks
     * and businessProcess read them later.
     */
    public void login(Activity activity, int type, int source) {
        this.type = type;
        this.source = source;
        // Without an app id, listeners receive a PARAMS_NOT_FOUND failure that matches the type.
        // Types 4, 5 and 10 notify nobody, and no Facebook call is made.
        if (TextUtils.isEmpty(mAppId)){
            List<IElvaTorListener> list = GameCenterSDK.getInstance().getElvaTorListeners();
            // Locks the shared listener list so it cannot change while it is iterated. The same
            // lock is used in onCancel and onError.
            synchronized (list) {
                for (int i = 0; i < list.size(); i++) {
                    if (type == 1) {
                        list.get(i).bindFailed(ErrorCode.Server.PARAMS_NOT_FOUND.code,"params is not found",source);
                    } else if (type == 3) {
                        list.get(i).loginFailed(ErrorCode.Server.PARAMS_NOT_FOUND.code,"params is not found",source);
                    }else if (type == 2) {
                        list.get(i).unBindFailed(ErrorCode.Server.PARAMS_NOT_FOUND.code,"params is not found",source);
                    }else if (type == 7) {
                        list.get(i).loginFailed(ErrorCode.Server.PARAMS_NOT_FOUND.code,"params is not found",source);
                    }
                }
            }
            return;
        }
        // Type 5 replays the stored token instead of asking Facebook again. With PGS enabled it
        // hands the token to ThirdGPG and returns. Otherwise it calls switchAccount with only the
        // token and user id, and returns too.
        if (type == 5) {
            if(GameCenterSDK.getInstance().isOpenPGS()){
                ThirdGPG.getInstance().setThirdParam(newToken,ThirdConstants.ThirdType.FACEBOOK.name,ThirdConstants.ThirdType.FACEBOOK.type,authenticationToken);
                ThirdGPG.getInstance().login(8,source);
                return;
            }
            GameCenterSDK.getInstance().switchAccount(newToken, "", "", enterUserId,
                    ThirdConstants.ThirdType.FACEBOOK.type, "", "",source);
            return;
        }
        // Registers a new callback on each call. The anonymous class reads the type and source
        // fields when it fires, not the values from this call.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // The token and user id are copied into fields before the profile request,
                        // because businessProcess reads them from there after the asynchronous
                        // Graph call.
                        newToken = loginResult.getAccessToken().getToken();
                        if (loginResult.getAuthenticationToken() != null) {
                            authenticationToken = loginResult.getAuthenticationToken().getToken();
                        }
                        enterUserId = loginResult.getAccessToken().getUserId();
                        getUserInfo(loginResult.getAccessToken());
                        // Logs out right after taking the token. This keeps no Facebook session
                        // alive, so the next login shows the dialog again.
                        LoginManager.getInstance().logOut();
                    }

                    @Override
                    public void onCancel() {
                        Logger.d("onCancel");
                        // A cancel maps to the cancel callback for the type. Types 1 and 2 get
                        // cancelBind and cancelUnBind, types 3 and 7 get loginCancel, type 4 gets
                        // verifyCancel, and other types notify no listener.
                        List<IElvaTorListener> list = GameCenterSDK.getInstance().getElvaTorListeners();
                        synchronized (list) {
                            for (int i = 0; i < list.size(); i++) {
                                if (type == 1) {
                                    list.get(i).cancelBind(source);
                                } else if (type == 3) {
                                    list.get(i).loginCancel(source);
                                }else if (type == 2) {
                                    list.get(i).cancelUnBind(source);
                                }else if (type == 7) {
                                    list.get(i).loginCancel(source);
                                }else if (type == 4) {
                                    list.get(i).verifyCancel();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(FacebookException e) {
                        e.printStackTrace();
                        Logger.d("onError, e=" + e.getMessage());
                        // Errors use THIRD_AUTH_ERROR with the exception message and follow the
                        // same type mapping as onCancel. Type 4 reports through verifyFailed,
                        // which takes no source.
                        List<IElvaTorListener> list = GameCenterSDK.getInstance().getElvaTorListeners();
                        synchronized (list) {
                            for (int i = 0; i < list.size(); i++) {
                                if (type == 1) {
                                    list.get(i).bindFailed(ErrorCode.Server.THIRD_AUTH_ERROR.code,e.getMessage(),source);
                                } else if (type == 3) {
                                    list.get(i).loginFailed(ErrorCode.Server.THIRD_AUTH_ERROR.code,e.getMessage(),source);
                                }else if (type == 2) {
                                    list.get(i).unBindFailed(ErrorCode.Server.THIRD_AUTH_ERROR.code,e.getMessage(),source);
                                }else if (type == 7) {
                                    list.get(i).loginFailed(ErrorCode.Server.THIRD_AUTH_ERROR.code,e.getMessage(),source);
                                }else if (type == 4) {
                                    list.get(i).verifyFailed(ErrorCode.Server.THIRD_AUTH_ERROR.code,e.getMessage());
                                }
                            }
                        }
                        // Logs out after the error as well, which clears any partial session
                        // before the next attempt.
                        LoginManager.getInstance().logOut();
                    }
                });
        // If a valid token already exists, this call only logs out and does not open the login
        // dialog. Because init clears the current token and both callbacks log out, the dialog
        // path is the usual one.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            LoginManager.getInstance().logOut();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(activity,
                    Arrays.asList("public_profile", "email"));
        }
    }

    /**
     * Final step of a successful login, called from the Graph callback. Type 1 binds, 3 switches
     * account, 4 authenticates, 2 unbinds, 7 forwards to ThirdGPG, and 10 loads friends using only
     * the token. Any other type does nothing. picture is accepted but not passed on.
     */
    private void businessProcess(String userId, String name, String email, String picture) {
        if (type == 1) {
            GameCenterSDK.getInstance().bind(newToken, authenticationToken, email, userId,
                    ThirdConstants.ThirdType.FACEBOOK.type, name, "",source);
        } else if (type == 3) {
            GameCenterSDK.getInstance().switchAccount(newToken, authenticationToken, email, userId,
                    ThirdConstants.ThirdType.FACEBOOK.type, name, "",source);
        }else if (type == 4) {
            GameCenterSDK.getInstance().authAccount(newToken, authenticationToken, email, userId,
                    ThirdConstants.ThirdType.FACEBOOK.type, name, "");
        }else if (type == 2) {
            GameCenterSDK.getInstance().unBind(newToken, authenticationToken, email, userId,
                    ThirdConstants.ThirdType.FACEBOOK.type, name, "",source);
        }else if (type == 7) {
            ThirdGPG.getInstance().setThirdParam(newToken,ThirdConstants.ThirdType.FACEBOOK.name,ThirdConstants.ThirdType.FACEBOOK.type,authenticationToken);
            ThirdGPG.getInstance().login(8,source);
        }else if (type == 10) {
            GameCenterSDK.getInstance().loadFaceBookFriends(newToken);
        }
    }

    /**
     * Switches account with a given token pair and user id, and sends empty email and name.
     */
    private void reLogin(String newToken, String authenticationToken, String userId) {
        GameCenterSDK.getInstance().switchAccount(newToken, authenticationToken, "", userId,
                ThirdConstants.ThirdType.FACEBOOK.type, "", "",source);
    }

    /**
     * Returns quietly when the meta-data key is missing. mAppId and mCallbackManager then stay
     * null, and every later login reports PARAMS_NOT_FOUND.
     */
    public void init(Activity context) {
        try {
            String facebookId = ElvaTorUtil.readMetaDataFromApplication(context, "com.facebook.sdk.ApplicationId");
            if (TextUtils.isEmpty(facebookId)) {
                Logger.d("facebookId is NULL");
                return;
            }
            mAppId = facebookId;
            mActivity = context;
            // The app id is set before the SDK initialises, so the value from meta-data is the one
            // used.
            FacebookSdk.setApplicationId(facebookId);
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.fullyInitialize();
            FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            // Any Throwable from the SDK setup is caught below. A failure here can leave mAppId
            // set while mCallbackManager is still null.
            mCallbackManager = CallbackManager.Factory.create();
            // Clears any cached token, so the first login always takes the dialog path instead of
            // the logout-only branch.
            AccessToken.setCurrentAccessToken(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called from the host activity's onActivityResult. Otherwise login and share
     * callbacks never fire.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCallbackManager != null)
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 分享链接
     * @param activity 当前Activity
     * @param linkUrl 要分享的链接
     */
    public void share(Activity activity, String linkUrl) {
        // Results are only logged and are not reported to listeners. The dialog shares the
        // CallbackManager used by login.
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Logger.d("FaceBook分享onSuccess");
            }

            @Override
            public void onCancel() {
                Logger.d("FaceBook分享onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Logger.d("FaceBook分享onError");
            }
        });

        // 创建分享内容
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(linkUrl))
                .build();

        // Nothing is shown, and nothing is reported, when the dialog cannot show link content.
        if (shareDialog.canShow(linkContent)) {
            shareDialog.show(linkContent);
        }
    }

    /**
     * 分享图片
     * @param activity 当前Activity
     * @param imagePath 图片本地路径
     */
    public void sharePhoto(Activity activity, String imagePath) {
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Logger.d("FaceBook分享onSuccess");
            }

            @Override
            public void onCancel() {
                Logger.d("FaceBook分享onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Logger.d("FaceBook分享onError");
            }
        });

        // BitmapFactory.decodeFile returns null when the path cannot be decoded, and that value
        // goes into the photo unchanged.
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .build();
        SharePhotoContent photoContent = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        if (shareDialog.canShow(photoContent)) {
            shareDialog.show(photoContent);
        }
    }

    /**
     * Asks the Graph API for the user's profile. onCompleted runs asynchronously and always ends
     * in businessProcess, unless parsing throws.
     */
    private void getUserInfo(final AccessToken token) {
        Logger.d("获取到了Facebook的token!!");
        Bundle parameters = new Bundle();
        // Limits the response to these fields. email is only present when the user granted that
        // permission, so its absence is handled below.
        parameters.putString("fields", "id,name,gender,picture,email");

        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    if (object != null) {
                        String name = object.has("name") ? object.optString("name") : "";
                        String gender = object.has("gender") ? object.optString("gender") : "";

                        String email = "";
                        if (object.has("email")) {
                            email = object.optString("email");
                        }
                        String picture = "";
                        JSONObject pictureObj;

                        // The picture URL is nested as picture.data.url. Each level is checked, so
                        // a missing or non-object level leaves picture empty instead of throwing.
                        if (object.has("picture") && (pictureObj = object.optJSONObject("picture")) != null && pictureObj.has("data")) {
                            JSONObject dataObj = pictureObj.optJSONObject("data");
                            if (dataObj != null && dataObj.has("url")) {
                                picture = dataObj.optString("url");
                            }
                        }

                        Logger.d("name:" + name + ",gender:" + gender + ",picture:" + picture+",email:"+email);
                        // The user id comes from the access token, not from the JSON id field.
                        businessProcess(token.getUserId(), name, email, picture);
                    } else {
                        // A null profile, as when the request fails, still completes the flow with
                        // empty name, email and picture.
                        businessProcess(token.getUserId(), "", "", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        request.setParameters(parameters);
        // Returns at once. The result arrives in onCompleted on a later callback.
        request.executeAsync();
    }

    /**
     * 上报采购数据
     * @param currency
     * @param productId
     * @param price
     * @param title
     * @param date
     */
    public void purchase(String currency,String productId,double price, String title, String date){
        try {
            // Skipped silently when the SDK is not initialised, so purchases made before init are
            // not logged.
            if (FacebookSdk.isInitialized()) {
                AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
                Bundle params = new Bundle();
                params.putString("fb_currency", currency);
                params.putString("fb_content_type", "product");
                params.putString("fb_content_id", productId);
                params.putString("fb_num_items", "1");
                params.putString("fb_content_title", title);
                params.putString("fb_iap_product_type", "inapp");
                // date must be epoch milliseconds as a decimal string. A non-numeric value throws
                // NumberFormatException, which the catch below swallows, and the event is dropped.
                // The format uses the device's default time zone.
                params.putString("fb_transaction_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(date))));
                // price is the value summed for the event. The currency goes in the parameters.
                logger.logEvent("fb_mobile_purchase", price, params);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * 设置Facebook自动记录应用事件
     * @param isOpen
     */
    public void setAutoLogAppEventsEnabled(boolean isOpen){
        // Has no effect before the SDK is initialised. Calling it after init overrides the true
        // set there.
        if (FacebookSdk.isInitialized()) {
            FacebookSdk.setAutoLogAppEventsEnabled(isOpen);
        }
    }

    /**
     * 分享内容给指定好友
     * @param activity 当前Activity
     * @param friendId 好友的Facebook ID
     * @param content 分享内容
     */
    public void shareContentToFriend(Activity activity, String friendId, ShareContent content) {
        Logger.d("分享内容给指定好友: " + friendId);
        
        // Empty ids and null content only log a message and return, with no listener callback.
        if (TextUtils.isEmpty(friendId)) {
            Logger.d("好友ID不能为空");
            return;
        }

        if (content == null) {
            Logger.d("分享内容不能为空");
            return;
        }

        // 构建Facebook Messenger分享URL
        StringBuilder shareUrlBuilder = new StringBuilder("https://www.facebook.com/dialog/send?");
        // The URL is built from mAppId, so an empty app id yields an empty app_id parameter.
        // friendId is appended without encoding.
        shareUrlBuilder.append("app_id=").append(mAppId);
        shareUrlBuilder.append("&redirect_uri=").append(Uri.encode("https://www.facebook.com/"));
        shareUrlBuilder.append("&to=").append(friendId);
        
        // 添加分享内容参数
        if (!TextUtils.isEmpty(content.getLink())) {
            shareUrlBuilder.append("&link=").append(Uri.encode(content.getLink()));
        }
        if (!TextUtils.isEmpty(content.getMessage())) {
            shareUrlBuilder.append("&description=").append(Uri.encode(content.getMessage()));
        }
        if (!TextUtils.isEmpty(content.getTitle())) {
            shareUrlBuilder.append("&name=").append(Uri.encode(content.getTitle()));
        }
        if (!TextUtils.isEmpty(content.getImageUrl())) {
            shareUrlBuilder.append("&picture=").append(Uri.encode(content.getImageUrl()));
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(shareUrlBuilder.toString()));
            // Targets the installed Facebook app package first. If no activity resolves, the
            // package is cleared so a browser can open the same URL.
            intent.setPackage("com.facebook.katana");
            
            // 检查Facebook应用是否已安装
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
                Logger.d("打开Facebook应用分享内容给好友");
            } else {
                // 如果应用未安装，打开网页版
                intent.setPackage(null);
                // Throws if nothing can handle the URL. The catch below only logs that failure.
                activity.startActivity(intent);
                Logger.d("打开网页版Facebook分享内容给好友");
            }
        } catch (Exception e) {
            Logger.d("分享内容给好友失败: " + e.getMessage());
        }
    }

    /**
     * 分享内容类
     */
    public static class ShareContent {
        /**
         * Plain holder for shareContentToFriend. Every field may be null or empty, and those
         * fields are left out of the URL.
         */
        private String title;        // 标题
        private String message;      // 消息内容
        private String description;  // 描述
        private String link;         // 链接
        private String imageUrl;     // 图片URL

        public ShareContent() {
        }

        public ShareContent(String title, String message, String link) {
            this.title = title;
            this.message = message;
            this.link = link;
        }

        public ShareContent(String title, String message, String link, String imageUrl) {
            this.title = title;
            this.message = message;
            this.link = link;
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
