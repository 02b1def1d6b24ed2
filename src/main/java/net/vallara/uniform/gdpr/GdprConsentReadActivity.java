/*
 * Screen that shows a policy page in a WebView with two buttons, configured by the "alertStyle"
 * and "url" intent extras. Either button reports through consentListener, which calls
 * GdprHelper.setGranted and so GdprManager, and then finishes the activity. In CONTINUE_STYLE the
 * decline button is hidden, leaving accept as the only button.
 */
package net.vallara.uniform.gdpr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tormerio.app.framework.activity.FrameworkActivity;

import net.vallara.uniform.UniformResources;

/**
 * Shows the privacy policy page with accept and decline buttons, and records the choice through
 * consentListener.
 */
public class GdprConsentReadActivity extends FrameworkActivity {

    private ConsentListener consentListener = new ConsentListener() {
        @Override
        public void onConsentAccepted() {
            GdprHelper.setGranted(true);
        }

        @Override
        public void onConsentDeclined() {
            GdprHelper.setGranted(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(UniformResources.GdprIds.gdpr_consent_read_activity);
        // A missing extra defaults to 0, which is CONTINUE_STYLE; any value other than 0 selects
        // AGREE_STYLE.
        AlertStyle style = AlertStyle.fromValue(intent.getIntExtra("alertStyle", 0));
        if (style == AlertStyle.CONTINUE_STYLE) {
            findViewById(UniformResources.ViewIds.button_no).setVisibility(View.GONE);
        }
        String privacyPolicyUrl = intent.getStringExtra("url");
        WebView webView = findViewById(UniformResources.ViewIds.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(privacyPolicyUrl);

        TextView agreeBtn = findViewById(UniformResources.ViewIds.button_continue);
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is recorded before finish(), so GdprManager already holds it when the
                // activity closes.
                if(consentListener != null){
                    consentListener.onConsentAccepted();
                }
                finish();
            }
        });

        // The listener is attached even in CONTINUE_STYLE, where the view is hidden.
        TextView quitBtn = findViewById(UniformResources.ViewIds.button_no);
        quitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(consentListener != null){
                    consentListener.onConsentDeclined();
                }
                finish();
            }
        });
    }
}
