/*
 * A second WebView that overlays the activity's main layout below a vertical offset, with a small
 * scaled close button at its top-right corner. Show positions and sizes both from the offset,
 * button size and alpha it is given, and adds them on top of the parent's _webView container;
 * Close hides them and lets Show run again. Page navigations, page finishes and touches are all
 * reported to MainActivity.OnSecondWebCall while this view still handles them itself.
 * OnControlOrientation re-measures the display and lays both views out again.
 */
package com.r777.rl.mobilebetting.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;

import com.r777.rl.R;
import com.r777.rl.mobilebetting.ui.activities.MainActivity;

public class GameWebView extends WebView
{
    MainActivity 		_parent             = null;
    boolean 			_bIsOpen    	    = false;
    boolean 			_bIsPortrait 	    = true;
    /**
     * Top edge of the overlay in pixels; the view fills from here to the bottom of the display.
     */
    int 				_nY 				= 0;
    int 				_nCloseButSizeW     = 0;
    int 				_nCloseButSizeH     = 0;

    ImageButton         _butCloseSecondWebView;
    /**
     * Natural size of the close bitmap, read in AddButton; the scale math in
     * FixCloseButSecondWebView divides by these.
     */
    int 				_nHbmp=0,_nWbmp=0;
    float 				_Alpha=0;

    public GameWebView(Context context)
    {
        super(context);
        // The context must be the MainActivity, or this cast throws; the parent supplies the
        // container, the window manager and the callbacks.
        _parent = (MainActivity)context;
        Init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void Init()
    {
        WebSettings webSettings 	= this.getSettings();
        webSettings.setUseWideViewPort(true);

        webSettings.setAppCacheEnabled(true);

        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        EnableAcceleration();
        this.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Log.i("NetworkRequet", url);
                _parent.OnSecondWebCall(url);
                // Returning false lets this WebView load the URL itself; the parent is only
                // notified.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                Log.i("NetworkRequet", "GameWebView WebView finished loading");
                _parent.OnSecondWebCall(url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        this.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                Log.i("NetworkRequet", "tapAction");
                _parent.OnSecondWebCall("tapAction");
                // Returning false leaves the event to the WebView, so this fires for every touch
                // event (downs, moves and ups), not once per tap.
                return false;
            }
        });
        // InitCloseBut must run before Close so the button exists to be hidden; the button size is
        // still 0 here, so its first layout uses a scale of 0.
        InitCloseBut();
        Close();
    }
    private void EnableAcceleration()
    {
        try{
            // The net effect is a hardware layer on KitKat and later, and a software layer before
            // it.
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
        catch(Exception ex)
        {
        }
    }
    public void Navigate(String strURL)
    {
        FixScreenSize();
        boolean bPost = false;
        if (bPost)
            this.postUrl(strURL, null);
        else
            this.loadUrl(strURL);
    }
    public void OnControlOrientation(boolean bIsPortrait)
    {
        this._bIsPortrait = bIsPortrait;
        FixScreenSize();
    }
    private void FixScreenSize()
    {
        try
        {
            DisplayMetrics dm = new DisplayMetrics();
            this._parent.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int H = dm.heightPixels;
            int W = dm.widthPixels;
            {
                // AbsoluteLayout params are width, height, x, y. With a 1080x1920 display and _nY
                // of 200, the view is 1080x1720 at (0, 200).
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(W, H - this._nY, 0, this._nY);
                this.setLayoutParams(params);
            }
        }
        catch (Exception ex)
        {

        }
        FixCloseButSecondWebView();
    }
    ////////////////////////////////////////////////////////////////////
    public void Show(int nY,int w,int h,float alpha)
    {
        // A second Show while open is ignored, including its new offset and size; Close must be
        // called first.
        if (!this._bIsOpen)
        {
            try
            {
                this._bIsOpen = true;
                this._nY = nY;
                this._Alpha = alpha;
                this._nCloseButSizeW = w;
                this._nCloseButSizeH = h;
                FixScreenSize();
                AddSecondWebView();
            }
            catch (Exception ex)
            {

            }
        }
    }
    private void FixCloseButSecondWebView()
    {
        DisplayMetrics dm = new DisplayMetrics();
        _parent.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int W = dm.widthPixels;

        // Scales the bitmap-sized button to the requested size; a 100x100 bitmap with w and h of
        // 50 gives 0.5 on each axis.
        float scaleX = (float) _nCloseButSizeW / (float) _nWbmp;
        float scaleY = (float) _nCloseButSizeH / (float)_nHbmp;

        _butCloseSecondWebView.setScaleX(scaleX);
        _butCloseSecondWebView.setScaleY(scaleY);

        // Scaling is about the view's centre, so the layout is shifted by half the shrunk amount.
        // For the 100-wide example x is 25, and the button placed at W - 100 + 25 draws its
        // 50-pixel image from W - 50 to W, flush with the right edge.
        int x = (int) ((float)_nWbmp * (1 - scaleX))/2;
        int y = (int) ((float)_nHbmp * (1 - scaleY))/2;

        int Margin = 20 ;

        AbsoluteLayout.LayoutParams Params = new AbsoluteLayout.LayoutParams(_nWbmp, _nHbmp + Margin, W - _nWbmp+x ,_nY-y);
        _butCloseSecondWebView.setLayoutParams(Params);
    }
    private void AddSecondWebView()
    {
        //----------------------------------------------------------
        // First the webview
        this.setVisibility(View.VISIBLE);
        // Removing and re-adding makes this the last child, so it is drawn above the main content;
        // removing a view that is not yet a child does nothing.
        _parent._webView.removeView(GameWebView.this);
        _parent._webView.addView(GameWebView.this);
        //----------------------------------------------------------
        // Move up the close button of the webview
        if(_butCloseSecondWebView!=null)
        {
            // The button stays hidden when Show was given a width of 0.
            if(_nCloseButSizeW > 0)
            {
                _butCloseSecondWebView.setAlpha(_Alpha);
                _butCloseSecondWebView.setVisibility(View.VISIBLE);
                _parent._webView.removeView(_butCloseSecondWebView);
                _parent._webView.addView(_butCloseSecondWebView);
            }
        }
    }
    public void Close()
    {
        this._bIsOpen = false;
        this.setVisibility(View.GONE);

        if(_butCloseSecondWebView!=null)
            _butCloseSecondWebView.setVisibility(View.GONE);
    }
    private void InitCloseBut()
    {
        _butCloseSecondWebView = AddButton("close.png");
        FixCloseButSecondWebView();
    }
    private ImageButton AddButton(String imageName)
    {
        ImageButton but;

        but = new ImageButton(_parent);

        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(),R.drawable.close,dimensions);

        _nWbmp = dimensions.outWidth;
        _nHbmp = dimensions.outHeight;

        but.setImageResource(R.drawable.close);
        but.setBackgroundColor(0x00000000);
        but.setOnClickListener(CloseButSecondWebViewOnClickListener);

        return but;
    }
    // B. close game
    private View.OnClickListener CloseButSecondWebViewOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Close();
        }
    };
}
