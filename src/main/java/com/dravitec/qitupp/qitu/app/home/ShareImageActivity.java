/*
 * Shows an editable share title and body for a created work and sends it to one of several share
 * targets. onCreate reads image paths, links and ids from the launching intent, fills the two
 * EditTexts, and wires each icon to a route: OnekeyShare dialogs through showShare or
 * showWechatMomentShare, the Weibo SDK through sendMultiMessage, the Yixin API through shareyx, or
 * an SMS intent. Each route picks the link the same way. It uses fullurlstring when fullnamestring
 * is set; otherwise it uses the site root plus /h/ or /q/ (chosen by isJson) and urlString. The
 * OnekeyShare, Yixin and SMS routes write that link to shareUrl before calling savesharetext.
 * Results return through OneKeyShareCallback and mHandler, or through onResponse for Weibo.
 */
package com.dravitec.qitupp.qitu.app.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dravitec.qitupp.qitu.R;
import com.dravitec.qitupp.qitu.app.ActBase;
import com.dravitec.qitupp.qitu.data.Bimp;
import com.dravitec.qitupp.qitu.tool.ImageLoader;
import com.dravitec.qitupp.qitu.tool.http.QT_RestClient;
import com.dravitec.qitupp.qitu.tool.localdata.SqliteHelper;
import com.dravitec.qitupp.qitu.tool.onekeyshare.OnekeyShare;
import com.dravitec.qitupp.qitu.tool.onekeyshare.share.AccessTokenKeeper;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;

import cz.msebera.android.httpclient.Header;

import im.yixin.sdk.api.IYXAPI;
import im.yixin.sdk.api.SendMessageToYX;
import im.yixin.sdk.api.YXAPIFactory;
import im.yixin.sdk.api.YXMessage;
import im.yixin.sdk.api.YXWebPageMessageData;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWeiboHandler.Response so that results from the Weibo client arrive in onResponse.
 */
public class ShareImageActivity extends ActBase implements IWeiboHandler.Response{
	private LinearLayout rootLayout;
	/**
	 * nameString is a local image path, used as the image path or thumbnail. urlString is the path
	 * segment appended after /h/ or /q/. When fullnamestring is non-null, it switches every route
	 * to the full-image URL pair (fullnamestring, fullurlstring).
	 */
	private String nameString,urlString,fullnamestring;
	/**
	 * The "" initializer is replaced in onCreate by the intent extra, which may be null. shareUrl
	 * holds the most recently built link and is read by savesharetext.
	 */
	private String fullurlstring="",myUrl,shareUrl;
	/**
	 * worksid keys the local SQLite record; uploadimagesid is the id sent to the server. Both
	 * default to 0 when the intent omits them.
	 */
	private int worksid,uploadimagesid;
	private EditText sharetitle,sharetext;
	/**
	 * Selects the /h/ path when true and /q/ when false in every link built here.
	 */
	private boolean isJson;
	private IYXAPI api;
	/**
	 * what codes understood by mHandler2.
	 */
	public static final int SUCCESS = 0;
    public static final int CANCEL = 1;
    public static final int ERROR = 2;
	 OnekeyShare oks;
	/**
	 * Maps what 0, 1 and 2 to success, cancel and failure toasts; any other code does nothing.
	 */
	Handler mHandler2=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
            case SUCCESS:
                Toast.makeText(ShareImageActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
                break;
            case CANCEL:
                Toast.makeText(ShareImageActivity.this, "取消分享", Toast.LENGTH_SHORT).show();
                break;
            case ERROR:
                Toast.makeText(ShareImageActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                break;
			}
		}
	};
	/**
	 * Created during construction on the main thread, so its toasts run there even when
	 * OneKeyShareCallback posts from another thread. Only what == 1 is acted on.
	 */
	public Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: { // 成功 + 该平台的执行结果
                    oks.getText();
                    Toast.makeText(ShareImageActivity.this, "分享成功！", Toast.LENGTH_LONG).show();
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_shareimage);
		// Runs only from API 19 upward: the root is pushed down by the inherited stagebar height
		// and given a white background.
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
	    	rootLayout.setPadding(0, stagebar, 0, 0);
	    	rootLayout.setBackgroundColor(Color.WHITE);
		}
		// The Weibo API must exist before a saved state is restored, because handleWeiboResponse
		// re-delivers a pending result to onResponse.
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		if (savedInstanceState != null) {
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        }
	    Intent intent = getIntent();
	     nameString = intent.getStringExtra("imagename");
	     urlString = intent.getStringExtra("url");
	     fullnamestring=intent.getStringExtra("fimagename");//高清图片url
	     fullurlstring=intent.getStringExtra("furl");
	     myUrl=intent.getStringExtra("iurl");
	     // A full link containing "userspd" gets the current user's id appended. For example,
	     // ".../page?x=1" becomes ".../page?x=1&userid=42". It assumes the URL already has a query
	     // string.
	     if(fullurlstring!=null)
	     {
	    	 if(fullurlstring.contains("userspd"))
	    	 {
	    		 fullurlstring=fullurlstring+"&userid="+Bimp.userdata.id;
	    	 }
	     }
	     String title=intent.getStringExtra("sharetitle");
	     String ttext=intent.getStringExtra("sharetext");
	     worksid=intent.getIntExtra("worksid", 0);
	     uploadimagesid=intent.getIntExtra("uploadimagesid", 0);
	     isJson=intent.getBooleanExtra("isJson", false);
	     sharetitle=(EditText)findViewById(R.id.editText5);
	     sharetext=(EditText)findViewById(R.id.editText6);
	    
	    
	    // The check is on sharetext, but both fields are filled; a null extra leaves the field
	    // empty.
	    if(sharetext!=null)
	    {
	    	sharetitle.setText(title);
	    	sharetext.setText(ttext);
	    }
	
	    
	    LinearLayout backbutton=(LinearLayout)findViewById(R.id.mback);
	    backbutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	    Button onemore=(Button)findViewById(R.id.button);
	    if(urlString!=null)
	    {
	    }
	    // Sets Bimp.gotopage to 0 before finishing, so whichever screen resumes next can read that
	    // shared flag.
	    onemore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Bimp.gotopage=0;
				finish();
			}
		});
	    // Moments uses its own builder, which puts the body text in the title slot.
	    ImageView share1=(ImageView)findViewById(R.id.imageView6);
	    share1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
            	showWechatMomentShare("WechatMoments");	
			}
		});
	    ImageView share2=(ImageView)findViewById(R.id.imageView3);
	    share2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		           showShare(QQ.NAME);
			}
		});
	    ImageView share3=(ImageView)findViewById(R.id.imageView4);
	    // The Yixin API is created and registered once here; shareyx reuses it for every send.
	    api = YXAPIFactory.createYXAPI(this, "YOUR_YIXIN_APP_ID");
	    api.registerApp(); 
	    share3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
	    ImageView share4=(ImageView)findViewById(R.id.imageView2);
	    share4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		        showShare("Wechat");
			}
		});
	    ImageView share5=(ImageView)findViewById(R.id.imageView5);
	    share5.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		        showShare(QZone.NAME);
			}
		});
	    ImageView share6=(ImageView)findViewById(R.id.imageView7);
	    share6.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			      // registerApp runs before each Weibo send, not once in onCreate.
			      mWeiboShareAPI.registerApp();
	              sendMultiMessage();
			}
		});
	    // Both Yixin icons go through shareyx: true posts to the timeline scene and false to a
	    // friend chat.
	    ImageView share7=(ImageView)findViewById(R.id.imageView37);
	    share7.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		         shareyx(true);
			}
		});
	    ImageView share8=(ImageView)findViewById(R.id.imageView38);
	    share8.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
               shareyx(false);
			}
		});
	    ImageView share9=(ImageView)findViewById(R.id.imageView39);
	    share9.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				 // SMS share: the message is the title in brackets, a fixed slogan and the link.
				 // The full-image URL wins when fullnamestring is set; otherwise the same /h/ or
				 // /q/ rule as the other shares applies, and with no urlString the site root.
				 String sharet="企图分享";
				 String text;
			        // text is reassigned in both branches below from the title and link only, so
			        // the body field's content never reaches the SMS. For example, title "Spring",
			        // urlString "abc" and isJson true give "【Spring】@…：<site>/h/abc".
			        if(sharetitle.getText().length()>0)
			        {
			        	sharet=sharetitle.getText().toString();
			        	text=sharetext.getText().toString();
			        }
			        if(fullnamestring!=null)
			        {
			        	text="【"+sharet+"】@来自企图——您的自媒体营销管家："+fullurlstring;
			        	shareUrl=fullurlstring;
			        }
			        else 
			        {
			        	String shareurl;
			        	if(urlString==null)
						{
							shareurl=getString(R.string.qituweburl);
						}else if(isJson)
						{
							shareurl=getString(R.string.qituweburl)+"/h/"+urlString;	
						}else
						{
							shareurl=getString(R.string.qituweburl)+"/q/"+urlString;	
						}
			        	text="【"+sharet+"】@来自企图——您的自媒体营销管家："+shareurl;
			        	shareUrl=shareurl;
			        }
				     // Runs after shareUrl is set in either branch, so the saved record carries
				     // this link.
				     savesharetext();
					// ACTION_VIEW with the mms-sms MIME type opens the messaging app, and the
					// sms_body extra pre-fills the message.
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				     sendIntent.putExtra("sms_body", text); 
				     sendIntent.setType("vnd.android-dir/mms-sms");
				     startActivity(sendIntent);
			}
		});
	}
	/**
	 * zf true posts to the timeline scene (1), false to a friend chat (0). The thumbnail is the
	 * local image at nameString decoded with the sampling value 200, or the bundled yxshare
	 * drawable when no local image was passed. With neither a full-image URL nor urlString the
	 * link is the site root.
	 */
	private void shareyx(boolean zf) {
		 String sharet="企图分享"; 
		 String sharete="来自企图——您的自媒体营销管家";
        // The body is read only when the title is non-empty; a title with an empty body sends an
        // empty description.
        if(sharetitle.getText().length()>0)
        {
        	sharet=sharetitle.getText().toString();
        	sharete=sharetext.getText().toString();
        }

		 YXWebPageMessageData webPage = new YXWebPageMessageData();
		 
		 if(fullnamestring!=null)
	        {
	        	webPage.webPageUrl = fullurlstring;	
	        	shareUrl=fullurlstring;
	        }
	        else 
	        {
	        	String shareurl;
	        	if(urlString==null)
				{
					shareurl=getString(R.string.qituweburl);
				}else if(isJson)
				{
					shareurl=getString(R.string.qituweburl)+"/h/"+urlString;	
				}else
				{
					shareurl=getString(R.string.qituweburl)+"/q/"+urlString;	
				}
	        	webPage.webPageUrl = shareurl;	
	        	shareUrl=shareurl;
	        }
		 savesharetext();

		 YXMessage msg = new YXMessage(webPage);
		 msg.title = sharet; // 标题
		 msg.description = sharete; // 描述内容
		 Bitmap thumb=null;
         if(nameString!=null)
         {
        	 // A null decode result, such as from a missing file, goes straight to bmpToByteArray.
        	 thumb=ImageLoader.decodeSampledBitmapFromFile(nameString, 200);
         }else
         {
        	thumb=BitmapFactory.decodeResource(getResources(), R.drawable.yxshare);
         }
		 msg.thumbData = im.yixin.sdk.util.BitmapUtil.bmpToByteArray(thumb, true);
		 SendMessageToYX.Req req = new SendMessageToYX.Req();
		 // Produces "webpage" followed by the current milliseconds.
		 req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求，这个值是开发者自定义的，不能重复。
		 req.message = msg;
		 // 1: 朋友圈, 0: 好友会话
		 req.scene = zf ? 1 : 0;

		 api.sendRequest(req); 
	}
	/**
	 * Saves the current title and body twice: locally against worksid and remotely through
	 * changesharetext.php, where uploadimagesid is sent under the key "worksid". The request is
	 * fire-and-forget and its outcome is ignored. Callers run it once shareUrl holds the link
	 * being shared.
	 */
	private void savesharetext()
	{
		// The local update runs first and does not depend on the network request.
		SqliteHelper sql=new SqliteHelper(ShareImageActivity.this);
		sql.updatenewworksshare(sharetitle.getText().toString(), sharetext.getText().toString(), worksid);
		JSONObject jsonObject = new JSONObject();
		// If put throws, the keys added so far are still sent, because the request below runs
		// regardless.
		try {
			jsonObject.put("sharetitle",sharetitle.getText().toString());
			jsonObject.put("sharetext",sharetext.getText().toString());
			jsonObject.put("worksid",uploadimagesid);
			jsonObject.put("shareImgUrl",myUrl);
			jsonObject.put("shareUrl",shareUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
			QT_RestClient.request4Json(ShareImageActivity.this, "changesharetext.php", jsonObject, new JsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,String response, Throwable throwable) {
					super.onFailure(statusCode, headers, response, throwable);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
				}
			});
	}
	private void showShare(String plant) {
		 // ShareSDK is initialized on every call, and oks is replaced, so mHandler and
		 // showSinaShare see the latest dialog.
		 ShareSDK.initSDK(this);
		 oks = new OnekeyShare();
		 String sharet="";
		 String sharete="";
        // Title and body fall back separately: title "A" with an empty body gives "A" and the
        // default body, and an empty title gives both defaults.
        if(sharetitle.getText().length()>0)
       {
       	sharet=sharetitle.getText().toString();
       	sharete=sharetext.getText().toString();
       }
        if(sharet.equals("")){
        	sharet="企图分享";
        }
        if(sharete.equals(""))
        {
        	sharete="来自企图——您的自媒体营销管家";
        }
       // The full-image branch passes an image URL; the other branch passes the local path in
       // nameString.
       if(fullnamestring!=null)
       {
    	   oks.setTitle(sharet);
           oks.setPlatform(plant);
           oks.setTitleUrl(fullurlstring);
           oks.setText(sharete);
           oks.setImageUrl(fullnamestring);
           oks.setUrl(fullurlstring);
           shareUrl=fullurlstring;
       }else
       {
    	   String imageDir=nameString;
           String shareurl;
   		 // shareurl is built before urlString is checked, but below it is only used where
   		 // urlString is non-null.
   		 if(isJson)
	   		 {
	   			shareurl=getString(R.string.qituweburl)+"/h/"+urlString;	
	   		 }else
	   		 {
	   			shareurl=getString(R.string.qituweburl)+"/q/"+urlString;	
	   		 }
          oks.setTitle(sharet);
          oks.setPlatform(plant);
          // Without urlString, QQ gets neither a title URL nor text, while other platforms get the
          // site root and the body.
          if (urlString != null) {
             oks.setTitleUrl(shareurl);
          } else {
        	  if(!plant.equals(QQ.NAME))
        	  {
        		  oks.setTitleUrl(getString(R.string.qituweburl));
        	  }
          }
          if (urlString != null) {
        	  oks.setText(sharete);
          } else {
        	  if(!plant.equals(QQ.NAME))
        	  {
                  oks.setText(sharete);      		  
        	  }
          }

          oks.setImagePath(imageDir);
          // With no urlString, shareUrl keeps whatever an earlier share left there, and
          // savesharetext sends that value.
          if (urlString != null) {
              oks.setUrl(shareurl);
              shareUrl=shareurl;
          }	   
       }
        savesharetext();
        oks.setComment(sharet);
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl(getString(R.string.qituweburl));
        // Dialog mode plus the callback route platform results to OneKeyShareCallback.
        oks.setDialogMode();
	      oks.setCallback(new OneKeyShareCallback());
      oks.show(this);
}
	/**
	 * Matches showShare except that both the title and text slots carry the body, while the
	 * comment still carries the title.
	 */
	private void showWechatMomentShare(String plant) {
		 ShareSDK.initSDK(this);
		 oks = new OnekeyShare();
		 String sharet="";
		 String sharete="";
        if(sharetitle.getText().length()>0)
       {
       	sharet=sharetitle.getText().toString();
       	sharete=sharetext.getText().toString();
       }
        if(sharet.equals("")){
        	sharet="企图分享";
        }
        if(sharete.equals(""))
        {
        	sharete="来自企图——您的自媒体营销管家";
        }
       if(fullnamestring!=null)
       {
    	   // The body is used as the title here, so a Moments post shows the body as its heading.
    	   oks.setTitle(sharete);
           oks.setPlatform(plant);
    	   oks.setTitleUrl(fullurlstring);
    	   oks.setText(sharete);
           oks.setImageUrl(fullnamestring);
           oks.setUrl(fullurlstring);
           shareUrl=fullurlstring;
       }else
       {
    	   String imageDir=nameString;
           String shareurl;
   		 if(isJson)
	   		 {
	   			shareurl=getString(R.string.qituweburl)+"/h/"+urlString;	
	   		 }else
	   		 {
	   			shareurl=getString(R.string.qituweburl)+"/q/"+urlString;	
	   		 }
   		  oks.setTitle(sharete);
          oks.setPlatform(plant);
          if (urlString != null) {
              oks.setTitleUrl(shareurl);
          } else {
        	  if(!plant.equals(QQ.NAME))
        	  {
        		  oks.setTitleUrl(getString(R.string.qituweburl));
        	  }
          }
          if (urlString != null) {
        	  oks.setText(sharete);
          } else {
        	  if(!plant.equals(QQ.NAME))
        	  {
                  oks.setText(sharete);      		  
        	  }
          }
          oks.setImagePath(imageDir);
          if (urlString != null) {
              oks.setUrl(shareurl);
              shareUrl=shareurl;
          }	 
       }
        savesharetext();
        oks.setComment(sharet);
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl(getString(R.string.qituweburl));
        oks.setDialogMode();
	      oks.setCallback(new OneKeyShareCallback());
      oks.show(this);
}
	  /**
	   * Starts as null at construction and is assigned in onCreate before any click can reach
	   * sendMultiMessage.
	   */
	  private IWeiboShareAPI  mWeiboShareAPI = null;
	 /**
	  * Sends a webpage card from getWebpageObj; this route does not call savesharetext.
	  */
	 private void sendMultiMessage() {
	        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
	        weiboMessage.mediaObject = getWebpageObj();
	 
	        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
	        request.transaction = String.valueOf(System.currentTimeMillis());
	        request.multiMessage = weiboMessage;
	        AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
	                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
	        // With no stored token, an empty string is passed and the SDK handles authorization.
	        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
	        String token = "";
	        if (accessToken != null) {
	            token = accessToken.getToken();
	        }
	        mWeiboShareAPI.sendRequest(ShareImageActivity.this, request, authInfo, token, new WeiboAuthListener() {
				
				@Override
				public void onWeiboException(WeiboException arg0) {
				}

				@Override
				public void onComplete(Bundle bundle) {
					Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
		            AccessTokenKeeper.writeAccessToken(getApplicationContext(), newToken);
		            Toast.makeText(getApplicationContext(), "onAuthorizeComplete token = " + newToken.getToken(), Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onCancel() {
				}
			});
	    }
	  /**
	   * The title, description, default text and launcher-icon thumbnail are fixed; only actionUrl
	   * depends on the intent data.
	   */
	  private WebpageObject getWebpageObj() {
	        WebpageObject mediaObject = new WebpageObject();
	        mediaObject.identify = Utility.generateGUID();
	        mediaObject.title = "企图分享";
	        mediaObject.description = "我的企图分享";
	        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
	        // 设置缩略图
	        mediaObject.setThumbImage(bitmap);
	        String shareurl="";
	        if(fullnamestring!=null)
	        {
	        	mediaObject.actionUrl = fullurlstring;	 
	        	shareUrl=fullurlstring;
	        }else 
	        {
	        	  if(isJson)
		   		 {
	        		  shareurl=getString(R.string.qituweburl)+"/h/"+urlString;	
		   		 }else
		   		 {
		   			shareurl=getString(R.string.qituweburl)+"/q/"+urlString;	
		   		 }
	        	  // When urlString is null and there is no full image, actionUrl stays unset and
	        	  // shareUrl keeps its previous value.
	        	  if (urlString!=null) {
	        		  mediaObject.actionUrl =shareurl;	 
	        		  shareUrl=shareurl;	        	
	        	  }
	        }
	        mediaObject.defaultText = "Webpage 默认文案";
	        return mediaObject;
	    }
	  

	    /**
	     * Reuses the existing oks without creating one, so an earlier showShare or similar call
	     * must have set it. The link is appended to the text: body "Look:" with urlString "abc"
	     * gives "Look:<site>/q/abc".
	     */
	    private void showSinaShare() {
	        String sharet="企图分享"; 
	        String sharete="我的企图分享：";
	        if(sharetitle.getText().length()>0)
	        {
	        	sharet=sharetitle.getText().toString();
	        	sharete=sharetext.getText().toString();
	        }
	        if(fullnamestring!=null)
	        {
	        	oks.setTitle(sharet);
	                oks.setTitleUrl(fullurlstring);
	                oks.setText(sharete+fullurlstring);
	                // The full-image URL is passed as an image path here, unlike showShare, which
	                // uses setImageUrl.
	                oks.setImagePath(fullnamestring);
	                oks.setUrl(fullurlstring);
	                shareUrl=fullurlstring;
	        }
	        else {
	        	String imageDir=nameString;
	              String shareurl;
	      		 if(isJson)
	  	   		 {
	  	   			shareurl=getString(R.string.qituweburl)+"/h/"+urlString;	
	  	   		 }else
	  	   		 {
	  	   			shareurl=getString(R.string.qituweburl)+"/q/"+urlString;	
	  	   		 }
	                 oks.setTitle(sharet);
	                 if (urlString != null) {
	                     oks.setTitleUrl(shareurl);
	                 } else {
	                     oks.setTitleUrl(getString(R.string.qituweburl));
	                 }
	                 if (urlString != null) {
	                     oks.setText(sharete+shareurl);
	                 } else {
	                     oks.setText(sharete);
	                 }
	                 oks.setImagePath(imageDir);
	                 if (urlString != null) {
	                     oks.setUrl(shareurl);
	                     shareUrl=shareurl;
	                 }
	        }
	        savesharetext();
	        oks.setComment(sharet);
	        oks.setSite(getString(R.string.app_name));
	        oks.setSiteUrl(getString(R.string.qituweburl));

	        // 启动分享GUI
	        oks.setDialogMode();
	        oks.setCallback(new OneKeyShareCallback());
	        oks.show(this);
	    }
	 /**
	  * Same layout as showShare, but the link is appended to the text and the defaults are "企图分享"
	  * and "我的企图分享：". The full-image branch sets no image.
	  */
	 private void showShareTX(String plant) {
		 ShareSDK.initSDK(this);
		 oks = new OnekeyShare();
		 String sharet="企图分享"; 
		 String sharete="我的企图分享：";
        if(sharetitle.getText().length()>0)
        {
        	sharet=sharetitle.getText().toString();
        	sharete=sharetext.getText().toString();
        }
        if(fullnamestring!=null)
        {
           oks.setTitle(sharet);
           oks.setPlatform(plant);
           oks.setTitleUrl(fullurlstring);
           oks.setText(sharete+fullurlstring);
           oks.setUrl(fullurlstring);
           shareUrl=fullurlstring;
        }else {
        	 String imageDir=nameString;
           String shareurl;
   		 if(isJson)
	   		 {
	   			shareurl=getString(R.string.qituweburl)+"/h/"+urlString;	
	   		 }else
	   		 {
	   			shareurl=getString(R.string.qituweburl)+"/q/"+urlString;	
	   		 }
          oks.setTitle(sharet);
          oks.setPlatform(plant);
          // For QQ with no urlString, neither the title URL nor the text is set, matching
          // showShare.
          if (urlString != null) {
              oks.setTitleUrl(shareurl);
          } else {
        	  if(!plant.equals(QQ.NAME))
        	  {
        		  oks.setTitleUrl(getString(R.string.qituweburl));
        	  }
          }
          if (urlString != null) {
              oks.setText(sharete+shareurl);
          } else {
        	  if(!plant.equals(QQ.NAME))
        	  {
                  oks.setText(sharete);      		  
        	  }
          }
          oks.setImagePath(imageDir);
          if (urlString != null) {
              oks.setUrl(shareurl);
              shareUrl=shareurl;
          }
        }
        savesharetext();
        oks.setComment(sharet);
        oks.setSite(getString(R.string.app_name));
        oks.setSiteUrl(getString(R.string.qituweburl));

        // 启动分享GUI
        oks.setDialogMode();
        oks.setCallback(new OneKeyShareCallback());
        oks.show(this);
    }
	 
	 	/**
	 	 * Receives platform results for every OnekeyShare dialog opened here, and forwards success
	 	 * to mHandler because the SDK may call back off the main thread.
	 	 */
	 	class OneKeyShareCallback implements PlatformActionListener {
	        @Override
	        public void onComplete(Platform platform, int action, final HashMap<String, Object> stringObjectHashMap) {
	          // Completions from WechatMoments and Wechat produce no toast; every other platform
	          // posts what = 1 with the result map.
	          if(platform.getName().equals("WechatMoments"))
	          {
	          }else if(platform.getName().equals("Wechat"))
	          {
	          }else
	          {
	        	    Message m = new Message();
				    m.what = 1;
					m.obj= stringObjectHashMap;
					mHandler.sendMessage(m);
	          }
	        }

	        @Override
	        public void onError(Platform platform, int action, Throwable throwable) {
	        	// The SDK may report an error from its own thread: the toast is shown on the main thread.
	        	runOnUiThread(new Runnable() {
	        		@Override
	        		public void run() {
	        			Toast.makeText(ShareImageActivity.this, "分享失败！", Toast.LENGTH_LONG).show();
	        		}
	        	});
	        }

	        /**
	         * This toast is shown directly, without runOnUiThread.
	         */
	        @Override
	        public void onCancel(Platform platform, int action) {
	        	Toast.makeText(ShareImageActivity.this, "分享取消了！", Toast.LENGTH_LONG).show();
	        }
	      
	      }
		/**
		 * Weibo result codes 0, 1 and 2 map to success, cancel and failure toasts, and the failure
		 * toast appends errMsg. Any other code shows nothing.
		 */
		@Override
		public void onResponse(BaseResponse baseResponse) {
			 switch (baseResponse.errCode) {
		        case 0:
		            Toast.makeText(this, R.string.weibosdk_demo_toast_share_success, Toast.LENGTH_LONG).show();
		            break;
		        case 1:
		            Toast.makeText(this, R.string.weibosdk_demo_toast_share_canceled, Toast.LENGTH_LONG).show();
		            break;
		        case 2:
		            Toast.makeText(this, 
		                    getString(R.string.weibosdk_demo_toast_share_failed) + "Error Message: " + baseResponse.errMsg, 
		                    Toast.LENGTH_LONG).show();
		            break;
		    }
			
		}
		  /**
		   * A null type gives just the current milliseconds; otherwise the type is prefixed, as in
		   * "webpage" followed by the milliseconds.
		   */
		  private String buildTransaction(final String type) {
		        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
		    }
}
