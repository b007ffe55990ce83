package com.valtarel.paid;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

/**
 * Show Help WebView Activity
 * Class to show the help documentation inside a WebView
 *  and allow the downloading of the same into a MHT file 
 * */

public class ShowHelpWebViewActivity extends BaseActivity {
           
               
	public WebView webView;  
    public Context context;    
    /**
     * Set once in onCreate and shared by both button listeners, so the file saved is the file
     * later viewed.
     */
    public String mhtPath;
       
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);          
        this.setContentView(R.layout.show_help_web_view_activity);
        context = SailGribApp.getAppContext();
        webView = (WebView) findViewById(R.id.wv_help);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        String helpFileOnlineURL = context.getString(R.string.help_file_url);
        
        webView.loadUrl(helpFileOnlineURL);
        
        webView.setWebViewClient(new HelpWebViewClient());  
        webView.setWebChromeClient(new HelpChromeClient());  
        mhtPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/help/sailgrb_wr.mht";
        
        Button btnDownloadWebpage = (Button) findViewById(R.id.btn_download_help_webpage);
        btnDownloadWebpage.setOnClickListener(new View.OnClickListener() {

        	    public void onClick(View v) {
        	    	File rootPath = new File(SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/help");
        	    	// Starts true so an existing directory skips mkdirs; if mkdirs fails, no
        	    	// archive is written.
        	    	boolean dirExists =  true;
        	    	if (!rootPath.exists()){
        	    		dirExists = rootPath.mkdirs();
        	    	}
        	    	if(dirExists){        	    		
	        	        // Saves whatever page is currently shown, which after a view click is the
	        	        // archive itself.
	        	        webView.saveWebArchive(mhtPath);
        	    	}
        	    }
        	});
        
        Button btnViewWebpage = (Button) findViewById(R.id.bn_view_mht);
        btnViewWebpage.setOnClickListener(new View.OnClickListener() {

        	    public void onClick(View v) {
        	    	// Reapplies the same JavaScript setting and clients as onCreate, so the saved
        	    	// copy behaves like the live page.
        	    	webView.loadUrl("file://" + mhtPath);
        	    	webView.getSettings().setJavaScriptEnabled(true);
        	        webView.setWebViewClient(new HelpWebViewClient());  
        	        webView.setWebChromeClient(new HelpChromeClient());  
        	    
        	    }
        	});    
        
    }
    
    public class HelpWebViewClient extends WebViewClient {  
        @Override  
        public boolean shouldOverrideUrlLoading(WebView view, String url) { 
            // Loading the URL here and returning true keeps every followed link in this WebView
            // instead of passing it to another app.
            view.loadUrl(url);
            return true;  
        }  
           
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
             Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
        }  
    }
        
    public class HelpChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
               
            // A title containing "404" is taken as a not-found page, and loading stops.
            if (title.contains("404")) {
                view.stopLoading();
            }}
    }
}
