package eu.wellevex.sdk.video.ui;

import android.os.Bundle;

/**
 * The video-ID screen: started with the environment, language, audio flag and document type as
 * intent extras, it returns the video id or an error code.
 */
public class VideoIDActivity extends VideoActivity
{
    public static final String INTENT_DOCUMENT_TYPE = "eu.wellevex.sdk.videoid.INTENT_DOCUMENT_TYPE";

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        readIntentExtras();
        documentType = getIntent().getIntExtra( INTENT_DOCUMENT_TYPE, -1 );
        super.onCreate( savedInstanceState );
    }
}
