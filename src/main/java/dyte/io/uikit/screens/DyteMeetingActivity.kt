package dyte.io.uikit.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.participant.Participant
import chat.ui.ChatMessageAdapter
import chat.ui.FileDownloader
import chat.ui2.ChatViewModel
import core.Meeting
import dyte.io.uikit.view.headers.DyteMeetingHeaderView
import dyte.uikit.MeetingUiKit
import dyte.uikit.UiKitProvider
import io.dyte.core.VideoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import listeners.ChatListener
import listeners.DyteMeetingListener
import listeners.DyteParticipantListener
import messages.ChatMessage
import plugins.PluginsBottomSheet

/**
 * The UI kit's meeting screen: the header, the grid of the current page's participants, and the
 * ways to the chat, the polls, the participants with the waiting room, and the plugins. Opened by
 * [MeetingUiKit.launch]; the meeting joins its room when the screen first opens and leaves it when
 * the screen closes. The microphone and camera that the meeting asks for are asked of the user.
 */
class DyteMeetingActivity : AppCompatActivity() {

    private lateinit var uiKit: MeetingUiKit
    private lateinit var meeting: Meeting
    private lateinit var header: DyteMeetingHeaderView
    private lateinit var grid: GridLayout

    /** The permissions the meeting asked for that the next request asks the user for. */
    private val asked = linkedSetOf<String>()

    /** A request is open: asks made meanwhile wait for its answer, as a second request would cancel it. */
    private var requesting = false

    /**
     * Once the user answers, the chat state is read again: a granted permission may let self chat.
     * Then the asks that waited are requested.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        ViewModelProvider(this)[ChatViewModel::class.java].apply {
            publicChatState.value = null
            privateChatState.value = null
            initialize()
        }
        requesting = false
        requestAsked()
    }

    /** The meeting asks for the microphone and the camera it lacks; the user is asked for them at once. */
    private val meetingListener = object : DyteMeetingListener {
        override fun onRequestAudio() = ask(Manifest.permission.RECORD_AUDIO)

        override fun onRequestVideo() = ask(Manifest.permission.CAMERA)
    }

    private fun ask(permission: String) = runOnUiThread {
        if (asked.isEmpty()) grid.post { requestAsked() }
        asked += permission
    }

    /** One request for the asked permissions not granted yet, unless a request is open. */
    private fun requestAsked() {
        if (requesting) return
        val missing = asked.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        asked.clear()
        if (missing.isEmpty()) return
        requesting = true
        permissionRequest.launch(missing.toTypedArray())
    }

    private val gridListener = object : DyteParticipantListener {
        override fun onUpdate() = runOnUiThread { showGrid() }

        override fun onActiveUpdated() = runOnUiThread { showGrid() }

        override fun onJoined(participant: Participant) = runOnUiThread { showGrid() }

        override fun onPeerLeft(participant: Participant) = runOnUiThread { showGrid() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened without a meeting (no UiKitProvider.getOrCreate before), this throws.
        uiKit = UiKitProvider.requireUiKit()
        meeting = uiKit.meeting

        header = DyteMeetingHeaderView(this).apply { applyDesignTokens(uiKit.designTokens) }
        grid = GridLayout(this).apply { columnCount = 2 }
        val entries = LinearLayout(this).apply {
            addEntry("Chat") { showChat() }
            addEntry("Polls") { showPolls() }
            addEntry("Participants") { showParticipants() }
            addEntry("Plugins") { PluginsBottomSheet().show(supportFragmentManager, "plugins") }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(uiKit.designTokens.colors.background.surface)
            addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(entries)
        })

        meeting.addParticipantListener(gridListener)
        meeting.addMeetingListener(meetingListener)
        header.bindMeeting(meeting)
        showGrid()
        if (savedInstanceState == null) lifecycleScope.launch(Dispatchers.IO) { join() }
    }

    /** Joins the room; a refused join is shown and closes the screen. */
    private suspend fun join() {
        try {
            meeting.join()
            runOnUiThread { showGrid() }
        } catch (e: Exception) {
            runOnUiThread {
                AlertDialog.Builder(this).setMessage(e.message ?: e.toString())
                    .setOnDismissListener { finish() }.show()
            }
        }
    }

    override fun onDestroy() {
        meeting.removeParticipantListener(gridListener)
        meeting.removeMeetingListener(meetingListener)
        // Closing the screen leaves the room; the UI kit's next launch makes a new meeting.
        if (isFinishing) {
            UiKitProvider.release(uiKit)
            CoroutineScope(Dispatchers.IO).launch { runCatching { meeting.leave() } }
        }
        super.onDestroy()
    }

    /** One tile per participant of the grid's current page, two to a row; the rows share the grid's height. */
    private fun showGrid() {
        // The tiles stay the video views' own (VideoUtils keeps and releases them); the grid only lets go.
        grid.removeAllViews()
        for (participant in meeting.participants.getParticipants()) {
            val tile = tileOf(participant)
            (tile.parent as? ViewGroup)?.removeView(tile)
            val cell = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f))
            grid.addView(tile, cell.apply { width = 0; height = 0; setMargins(4, 4, 4, 4) })
        }
    }

    private fun tileOf(participant: Participant): VideoView =
        meeting.getPlatformUtilsProvider().getVideoUtils().createVideoView(participant)?.apply { refresh() }
            ?: VideoView(this)

    /** The meeting's chat: its messages as they come, and a line to send one to everyone. */
    private fun showChat() {
        uiKit.clearMessages()
        val adapter = ChatMessageAdapter({}, { name, link -> FileDownloader().enqueueDownload(this, name, link) })
        val listener = object : ChatListener {
            override fun onMessageAdded(message: ChatMessage) = runOnUiThread { adapter.submitList(meeting.chat.messages.toList()) }

            override fun onMessages(messages: List<ChatMessage>) = runOnUiThread { adapter.submitList(messages.toList()) }
        }
        // The chat screen's state: sending is offered only while the participant may chat.
        val chatState = ViewModelProvider(this)[ChatViewModel::class.java]
        if (chatState.sendReadiness.value == null) chatState.initialize()
        val input = EditText(this).apply { hint = "Message" }
        // The messages' text has the design tokens' colours: the list sits on their background, as the screen does.
        val list = RecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
            setBackgroundColor(uiKit.designTokens.colors.background.surface)
        }
        adapter.submitList(meeting.chat.messages.toList())
        meeting.addChatListener(listener)
        lateinit var readiness: Observer<ChatViewModel.SendReadiness>
        AlertDialog.Builder(this).setTitle("Chat")
            .setView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                addView(input)
            })
            .setPositiveButton("Send", null)
            .setOnDismissListener {
                meeting.chat.removeListener(listener)
                chatState.sendReadiness.removeObserver(readiness)
            }
            .show()
            // Sending keeps the chat open; Send is offered while the chat state is ready.
            .getButton(AlertDialog.BUTTON_POSITIVE).apply {
                readiness = Observer { isEnabled = it == ChatViewModel.SendReadiness.Ready }
                chatState.sendReadiness.observe(this@DyteMeetingActivity, readiness)
            }
            .setOnClickListener {
                val text = input.text.toString()
                input.text.clear()
                if (text.isNotBlank()) lifecycleScope.launch(Dispatchers.IO) {
                    // A participant whose preset allows no chat is told so at the input.
                    try {
                        meeting.chat.sendTextMessage(text)
                    } catch (e: UnsupportedOperationException) {
                        runOnUiThread { input.error = e.message }
                    }
                }
            }
    }

    /** The meeting's polls: each question with its options' vote counts. */
    private fun showPolls() {
        uiKit.clearPolls()
        val polls = meeting.getPollManager().polls.map { poll ->
            poll.question + poll.options.joinToString("") { "\n  ${it.text}: ${it.count}" }
        }
        AlertDialog.Builder(this).setTitle("Polls").setItems(polls.toTypedArray(), null).show()
    }

    /** Who is present, and who waits to be admitted; a host may admit everyone waiting. */
    private fun showParticipants() {
        uiKit.clearParticipants()
        val waiting = meeting.participants.getWaitlist()
        val names = meeting.participants.getPresentParticipants().map { it.name } + waiting.map { "${it.name} (waiting)" }
        AlertDialog.Builder(this).setTitle("Participants").setItems(names.toTypedArray(), null).apply {
            if (waiting.isNotEmpty() && meeting.self.canDoHostControls()) {
                setPositiveButton("Admit all") { _, _ -> meeting.participants.acceptAllWaitingRequests() }
            }
        }.show()
    }

    private fun LinearLayout.addEntry(title: String, open: () -> Unit) {
        addView(Button(context).apply {
            text = title
            setOnClickListener { open() }
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
}
