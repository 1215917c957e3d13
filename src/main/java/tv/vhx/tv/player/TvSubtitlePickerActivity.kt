package tv.vhx.tv.player

import android.app.Activity
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import tv.vhx.Preferences
import tv.vhx.R

/**
 * Subtitle choice during TV playback. Row 0 is "none", row i is the video's subtitle i - 1. The
 * choice is saved per video with Preferences.setSubtitleIndex (-1 for none); RESULT_OK tells the
 * player to read it back. Back leaves the saved choice as it was.
 */
class TvSubtitlePickerActivity : Activity() {

    companion object {
        /**
         * Must differ from the player's sign-in gate code (1000), as both share onActivityResult.
         */
        val SUBTITLE_CHOOSER_REQUEST_CODE = 1001
        val SUBTITLE_ARRAY_EXTRA = "TvSubtitlePickerActivity.subtitles"

        /**
         * The key PlaybackOverlayFragment puts the video id under (VHXVideoDetailFragment.VIDEO_ID_EXTRA).
         */
        private val VIDEO_ID_EXTRA = "VHXVideoDetailFragment.videoId"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_subtitle_picker)

        val videoId = intent.getLongExtra(VIDEO_ID_EXTRA, 0)
        val labels: List<String> = intent.getStringArrayListExtra(SUBTITLE_ARRAY_EXTRA) ?: ArrayList()

        val rows = ArrayList<String>()
        rows.add(getString(R.string.video_select_subtitle_none))
        rows.addAll(labels)

        val list = findViewById<ListView>(R.id.subtitle_picker_list)!!
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, rows)

        // A saved index outside the current list counts as "none", as the player treats it.
        val saved = Preferences.with(this).getSubtitleIndex(videoId, -1)
        val checked = if (saved >= 0 && saved < labels.size) saved + 1 else 0
        list.setItemChecked(checked, true)
        list.setSelection(checked)
        list.requestFocus()

        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            Preferences.with(this).setSubtitleIndex(videoId, position - 1)
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
