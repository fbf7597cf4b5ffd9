package com.ixlerel.dev33120.app971323;

import android.widget.Toast;

/**
 * Shown when no track info could be found for the item.
 */
final class Podcast_1602978880_73add6c19b$18 implements Runnable {
    final Podcast_1602978880_73add6c19b this$0;

    Podcast_1602978880_73add6c19b$18(Podcast_1602978880_73add6c19b podcast_1602978880_73add6c19b)
    {
        this.this$0 = podcast_1602978880_73add6c19b;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
