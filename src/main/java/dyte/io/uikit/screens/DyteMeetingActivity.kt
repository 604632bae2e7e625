package dyte.io.uikit.screens

import androidx.appcompat.app.AppCompatActivity

/** The UI kit's meeting screen, which MeetingUiKit.launch opens; it shows nothing of its own yet. */
class DyteMeetingActivity : AppCompatActivity()
