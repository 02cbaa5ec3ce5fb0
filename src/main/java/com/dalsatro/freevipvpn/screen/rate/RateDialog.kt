/*
 * Shows a rate-the-app dialog that plays a looping bundled video and swaps to a static image if
 * playback fails. The host activity must implement OnDialogListener: onAttach stores it and
 * onDetach clears it. The rate button calls onRateClick before dismissing, while close only
 * dismisses. Playback starts in onResume, is paused in onPause only below Android N, and is
 * stopped in onStop.
 */
package com.dalsatro.freevipvpn.screen.rate

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.VideoView
import androidx.fragment.app.DialogFragment
import com.dalsatro.freevipvpn.R
import com.dalsatro.freevipvpn.utils.YandexHelper

class RateDialog : DialogFragment(), View.OnClickListener {

    private var listener: OnDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MyDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_rate, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Draws the video surface above the dialog window; otherwise the SurfaceView sits behind
        // the window and is hidden.
        requireView().findViewById<VideoView>(R.id.videoView).setZOrderOnTop(true)

        requireView().findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse("android.resource://" + requireContext().packageName + "/raw/rate"))
        // Loop the video
        requireView().findViewById<VideoView>(R.id.videoView).setOnCompletionListener {
            requireView().findViewById<VideoView>(R.id.videoView).seekTo(0)
            requireView().findViewById<VideoView>(R.id.videoView).start()
        }
        // Fall back to a static image when the video can't be played
        requireView().findViewById<VideoView>(R.id.videoView).setOnErrorListener { _, _, _ ->
            requireView().findViewById<VideoView>(R.id.videoView).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivRate).visibility = View.VISIBLE
            // Returning true marks the error as handled, so the completion listener is not called
            // and the loop does not restart.
            true
        }
        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnRate).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        YandexHelper.reportScreen("Rate Screen")
        requireView().findViewById<VideoView>(R.id.videoView).start()
    }

    override fun onPause() {
        super.onPause()
        // From Android N an activity can stay visible while paused in multi-window mode, so on
        // those versions playback continues until onStop.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            requireView().findViewById<VideoView>(R.id.videoView).pause()
        }
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<VideoView>(R.id.videoView).stopPlayback()
    }

    override fun onClick(v: View) {
        // Any click other than the rate button, including close, only dismisses the dialog.
        if (v.id == R.id.btnRate) {
            listener!!.onRateClick()
        }
        dismiss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host does not implement the callback, so onClick can expect a
        // listener to be set while the dialog is attached.
        if (context !is OnDialogListener) {
            throw RuntimeException("$context must implement OnDialogListener")
        } else {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnDialogListener {
        fun onRateClick()
    }

    companion object {
        val TAG: String = RateDialog::class.java.simpleName
    }
}
