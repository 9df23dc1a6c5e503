/*
 * Holds the signed-in user's messenger state and runs every Firestore read and write behind it:
 * profile, chat list, the open chat's messages, search, group administration, reactions, blocking
 * and voice messages. A Firebase auth listener starts snapshot listeners on the user's document
 * and on the chats that contain the user. Their callbacks push into private MutableStateFlows,
 * which the UI reads through read-only StateFlow views. One-off actions chain Firestore tasks
 * callback by callback and report through OperationState flows or caller-supplied
 * onSuccess/onFailure lambdas. Group, channel and membership changes also write a "Система" text
 * message into the chat, so members see the event in the conversation itself.
 */
package com.example.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.model.Chat
import com.example.model.Message
import com.example.model.MessageType
import com.example.model.User
import com.example.util.AudioRecorder
import com.example.util.Base64Utils
import com.example.util.UsernameValidator
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * A ViewModel, so viewModelScope lives exactly as long as this object. Firestore callbacks run
 * outside any coroutine; the scope is used only for the stateIn of messages and for emitting
 * notifications.
 */
class MainViewModel : ViewModel() {
    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    // User states
    private val _currentUser = MutableStateFlow<User?>(null)
    /**
     * Filled only by listenToCurrentUserProfile and cleared on sign-out. Many actions read their
     * displayName, username and blockedUsers from this cached profile instead of fetching the
     * document again.
     */
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    // Chats list
    private val _chats = MutableStateFlow<List<Chat>>(emptyList())
    val chats: StateFlow<List<Chat>> = _chats.asStateFlow()

    // Messages for active chat
    var activeChatId: String? = null
    /**
     * Written only by listenToMessages and stopListeningToMessages. The UI reads the filtered
     * messages flow built from it.
     */
    private val _rawMessages = MutableStateFlow<List<Message>>(emptyList())

    // Raw messages combined with the current user, without those of blocked users
    val messages: StateFlow<List<Message>> = _rawMessages.combine(_currentUser) { msgs: List<Message>, user: User? ->
        filterBlockedMessages(msgs, user)
    }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Profiles of blocked users
    private val _blockedUsersProfiles = MutableStateFlow<List<User>>(emptyList())
    /**
     * Filled by loadBlockedUsersProfiles in the order its lookups complete. Ids whose document is
     * missing or failed to load are left out.
     */
    val blockedUsersProfiles: StateFlow<List<User>> = _blockedUsersProfiles.asStateFlow()

    // Search results
    private val _searchResults = MutableStateFlow<List<User>>(emptyList())
    val searchResults: StateFlow<List<User>> = _searchResults.asStateFlow()

    /**
     * Public groups and channels whose username equals the searched name. Only the non-email
     * branch of searchUsers fills it.
     */
    private val _searchChatsResults = MutableStateFlow<List<Chat>>(emptyList())
    val searchChatsResults: StateFlow<List<Chat>> = _searchChatsResults.asStateFlow()

    /**
     * True from the start of a non-blank search until the last query in its chain succeeds or
     * fails.
     */
    private val _searchLoading = MutableStateFlow(false)
    val searchLoading: StateFlow<Boolean> = _searchLoading.asStateFlow()

    private val _searchError = MutableStateFlow<String?>(null)
    val searchError: StateFlow<String?> = _searchError.asStateFlow()

    // Profile Editing State
    private val _profileState = MutableStateFlow<OperationState>(OperationState.Idle)
    val profileState: StateFlow<OperationState> = _profileState.asStateFlow()

    // Chat creation state
    private val _chatState = MutableStateFlow<OperationState>(OperationState.Idle)
    val chatState: StateFlow<OperationState> = _chatState.asStateFlow()
    
    // Voice Recording State
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    /**
     * Id of the message whose audio is playing, or null. playVoiceMessage compares against it to
     * decide between stopping and starting.
     */
    private val _playingMessageId = MutableStateFlow<String?>(null)
    val playingMessageId: StateFlow<String?> = _playingMessageId.asStateFlow()

    /**
     * A MutableSharedFlow with no replay or buffer: emit suspends until the current collectors
     * take the value, and a value emitted while nobody collects is dropped. Only collectors that
     * are already active therefore see a notification.
     */
    private val _incomingNotificationFlow = MutableSharedFlow<NotificationData>()
    val incomingNotificationFlow: SharedFlow<NotificationData> = _incomingNotificationFlow.asSharedFlow()

    /**
     * Maps a chat id to the lastMessageTimestamp last handled for it, so each newer timestamp
     * fires at most one notification. The map lives as long as the ViewModel.
     */
    private val lastSeenMessageTimestamps = mutableMapOf<String, Long>()
    /**
     * While true, the chat list only seeds lastSeenMessageTimestamps. Chats that already exist at
     * start-up therefore raise no notifications.
     */
    private var isFirstChatLoad = true

    /**
     * Payload of incomingNotificationFlow. chatId identifies the chat whose last message produced
     * it.
     */
    data class NotificationData(
        val title: String,
        val message: String,
        val chatId: String
    )

    /**
     * Only one voice message plays at a time. playVoiceMessage releases this player before
     * starting another, and the playback completion callback sets it back to null.
     */
    private var currentPlayingPlayer: MediaPlayer? = null
    /**
     * Created on the first recording and reused afterwards, so it keeps the Context it was first
     * built with.
     */
    private var audioRecorder: AudioRecorder? = null

    /**
     * Each handle is removed before it is replaced. Re-subscribing therefore never leaves two
     * snapshot listeners feeding the same flow.
     */
    private var userListener: ListenerRegistration? = null
    private var chatsListener: ListenerRegistration? = null
    private var messagesListener: ListenerRegistration? = null
    /**
     * Incremented on every loadRecipientsForChats call. Pending recipient lookups compare their
     * captured value against it, so an older batch cannot overwrite a newer list. Example:
     * snapshot 1 takes generation 1 and snapshot 2 takes generation 2; when snapshot 1's lookups
     * finish, 1 != 2, so they publish nothing.
     */
    private var chatsLoadGeneration = 0

    private val authStateListener: FirebaseAuth.AuthStateListener

    init {
        // Listen to authentication state changes
        authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val uid = firebaseAuth.currentUser?.uid
            if (uid != null) {
                listenToCurrentUserProfile()
                listenToChats()
            } else {
                _currentUser.value = null
                _chats.value = emptyList()
                userListener?.remove()
                chatsListener?.remove()
            }
        }
        auth.addAuthStateListener(authStateListener)
    }

    /**
     * Starts dark until the profile snapshot supplies the saved settings.isDarkMode.
     */
    private val _isDarkTheme = MutableStateFlow(true)
    val isDarkTheme: StateFlow<Boolean> = _isDarkTheme.asStateFlow()

    /**
     * Flips the local theme at once, then saves it under the dotted path settings.isDarkMode,
     * which changes only that nested field and keeps the rest of settings. When signed out, the
     * change stays local. The write's result is not observed; the profile listener later copies
     * the saved value back into _isDarkTheme.
     */
    fun toggleTheme() {
        val newVal = !_isDarkTheme.value
        _isDarkTheme.value = newVal
        
        val uid = currentUserId ?: return
        db.collection("users").document(uid)
            .update("settings.isDarkMode", newVal)
    }

    /**
     * Every snapshot of the user's document replaces currentUser, reapplies the saved theme and
     * reloads the blocked profiles, so a block or unblock takes effect once Firestore echoes the
     * write back. Errors and missing documents leave the previous state in place.
     */
    private fun listenToCurrentUserProfile() {
        val uid = currentUserId ?: return
        userListener?.remove()
        userListener = db.collection("users").document(uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener
                if (snapshot != null && snapshot.exists()) {
                    val user = User.fromMapWithId(snapshot.id, snapshot.data)
                    _currentUser.value = user
                    _isDarkTheme.value = user.settings.isDarkMode
                    loadBlockedUsersProfiles()
                }
            }
    }

    /**
     * Public and idempotent, because it swaps out any existing listener first. Each snapshot holds
     * every chat whose participants array contains the uid; the chats are parsed and passed to
     * loadRecipientsForChats, which publishes them. Errors are ignored and the last list stays.
     */
    fun listenToChats() {
        val uid = currentUserId ?: return
        chatsListener?.remove()
        chatsListener = db.collection("chats")
            .whereArrayContains("participants", uid)
            .addSnapshotListener { snapshots, error ->
                if (error != null) return@addSnapshotListener
                val fetchedChats = snapshots?.documents?.map { doc ->
                    Chat.fromMap(doc.id, doc.data)
                } ?: emptyList()

                loadRecipientsForChats(fetchedChats)
            }
    }

    /**
     * Publishes chatList, sorted newest lastMessageTimestamp first, only once every chat is
     * resolved. Groups, channels and direct chats with no other participant count at once; other
     * direct chats wait for the other user's document. count reaches chatList.size on the last
     * one. Example: one GROUP and two DIRECT chats: the group sets count to 1, and whichever user
     * lookup returns second makes it 3 and publishes.
     */
    private fun loadRecipientsForChats(chatList: List<Chat>) {
        val uid = currentUserId ?: return
        // The generation is taken before the empty check, so an empty snapshot also outdates
        // lookups still pending for an earlier snapshot.
        val generation = ++chatsLoadGeneration
        if (chatList.isEmpty()) {
            _chats.value = emptyList()
            return
        }

        val resolvedChats = mutableListOf<Chat>()
        var count = 0

        // Firestore runs task callbacks on the main thread by default, so count and resolvedChats
        // are touched from that one thread, and this loop finishes before any lookup callback
        // runs.
        chatList.forEach { chat ->
            if (chat.type == "GROUP" || chat.type == "CHANNEL") {
                resolvedChats.add(chat)
                count++
                if (count == chatList.size) {
                    val sorted = resolvedChats.sortedByDescending { it.lastMessageTimestamp }
                    checkForIncomingNotifications(sorted)
                    _chats.value = sorted
                }
            } else {
                // The first participant that is not the signed-in user is taken as the direct
                // chat's recipient.
                val otherUserId = chat.participants.find { it != uid }
                if (otherUserId != null) {
                    db.collection("users").document(otherUserId)
                        .get()
                        .addOnSuccessListener { snap ->
                            val recipient = if (snap.exists()) {
                                User.fromMapWithId(snap.id, snap.data)
                            } else {
                                User(
                                    uid = otherUserId,
                                    username = "deleted.00.xx",
                                    displayName = "Пользователь удален"
                                )
                            }
                            resolvedChats.add(chat.copy(recipient = recipient))
                            count++
                            if (count == chatList.size && generation == chatsLoadGeneration) {
                                val sorted = resolvedChats.sortedByDescending { it.lastMessageTimestamp }
                                checkForIncomingNotifications(sorted)
                                _chats.value = sorted
                            }
                        }
                        .addOnFailureListener {
                            // A failed read still counts toward completion, with a placeholder
                            // recipient carrying just the uid and a display name, so the batch can
                            // finish.
                            resolvedChats.add(chat.copy(recipient = User(uid = otherUserId, displayName = "Неизвестный")))
                            count++
                            if (count == chatList.size && generation == chatsLoadGeneration) {
                                val sorted = resolvedChats.sortedByDescending { it.lastMessageTimestamp }
                                checkForIncomingNotifications(sorted)
                                _chats.value = sorted
                            }
                        }
                } else {
                    // A direct chat whose participants hold no other uid is published without a
                    // recipient.
                    resolvedChats.add(chat)
                    count++
                    if (count == chatList.size) {
                        val sorted = resolvedChats.sortedByDescending { it.lastMessageTimestamp }
                        checkForIncomingNotifications(sorted)
                        _chats.value = sorted
                    }
                }
            }
        }
    }

    /**
     * Compares each chat's lastMessageTimestamp with the last value handled. Example: cached 900,
     * and a snapshot brings 1000 from sender "alex" in chat c1 while another chat is open: one
     * notification fires and the cache becomes 1000. A repeat snapshot gives 1000 > 1000, false,
     * so nothing fires. A chat missing from the map compares against 0.
     */
    private fun checkForIncomingNotifications(chatList: List<Chat>) {
        if (currentUserId == null) return
        chatList.forEach { chat ->
            val lastTs = chat.lastMessageTimestamp
            val cid = chat.id
            if (isFirstChatLoad) {
                lastSeenMessageTimestamps[cid] = lastTs
            } else {
                val cachedTs = lastSeenMessageTimestamps[cid] ?: 0L
                if (lastTs > cachedTs) {
                    val sender = chat.lastMessageSender
                    val displayName = _currentUser.value?.displayName ?: ""
                    val username = _currentUser.value?.username ?: ""
                    
                    // Filter out our own messages based on name matching.
                    // Also ignore system messages and the open chat.
                    if (sender.isNotEmpty() && sender != "Система" && sender != displayName && sender != username && cid != activeChatId) {
                        // Groups and channels are titled with the chat name and prefix the sender
                        // to the text; direct chats use a fixed title and the bare text. Example:
                        // group "Team", sender "alex", text "hi" gives title "Team" and message
                        // "alex: hi".
                        val title = if (chat.type == "GROUP" || chat.type == "CHANNEL") {
                            chat.name
                        } else {
                            "Новое сообщение"
                        }
                        val msgText = if (chat.type == "GROUP" || chat.type == "CHANNEL") {
                            "$sender: ${chat.lastMessage}"
                        } else {
                            chat.lastMessage
                        }
                        viewModelScope.launch {
                            _incomingNotificationFlow.emit(NotificationData(title, msgText, cid))
                        }
                    }
                    // Recorded even when no notification fires, so own, system or open-chat
                    // messages are not reported on a later snapshot.
                    lastSeenMessageTimestamps[cid] = lastTs
                }
            }
        }
        // Seeding ends after the first non-empty list handled here; from then on, every newer
        // timestamp is a candidate for a notification.
        if (isFirstChatLoad && chatList.isNotEmpty()) {
            isFirstChatLoad = false
        }
    }

    /**
     * Clears the previous chat's messages first, so they never show under the new chat while its
     * first snapshot loads. Messages arrive ordered oldest first by timestamp, and each snapshot
     * replaces the whole list; errors keep the last list.
     */
    fun listenToMessages(chatId: String) {
        messagesListener?.remove()
        _rawMessages.value = emptyList()
        messagesListener = db.collection("chats").document(chatId).collection("messages")
            .orderBy("timestamp", Query.Direction.ASCENDING)
            .addSnapshotListener { snapshots, error ->
                if (error != null) return@addSnapshotListener
                _rawMessages.value = snapshots?.documents?.map { doc ->
                    Message.fromMap(doc.id, doc.data)
                } ?: emptyList()
            }
    }

    /**
     * Clears the messages along with the listener, so the next chat opened starts empty.
     */
    fun stopListeningToMessages() {
        messagesListener?.remove()
        messagesListener = null
        _rawMessages.value = emptyList()
    }

    /**
     * Read live from FirebaseAuth, not cached. Actions that need the user return early and
     * silently when it is null, without calling their callbacks.
     */
    val currentUserId: String?
        get() = auth.currentUser?.uid

    // Searching users by username or email
    fun searchUsers(query: String) {
        if (query.trim().isEmpty()) {
            _searchResults.value = emptyList()
            _searchChatsResults.value = emptyList()
            return
        }
        _searchLoading.value = true
        _searchError.value = null
        _searchResults.value = emptyList()
        _searchChatsResults.value = emptyList()

        val isEmail = Patterns.EMAIL_ADDRESS.matcher(query.trim()).matches()

        if (isEmail) {
            db.collection("users")
                .whereEqualTo("email", query.trim())
                .get()
                .addOnSuccessListener { result ->
                    val foundUsers = result.documents.mapNotNull { snap ->
                        val u = User.fromMapWithId(snap.id, snap.data)
                        // An email match is kept only if that user allows email search, except the
                        // searcher's own document, which is always kept.
                        if (u.settings.allowEmailSearch || snap.id == currentUserId) u else null
                    }
                    _searchResults.value = foundUsers
                    _searchLoading.value = false
                }
                .addOnFailureListener { exception ->
                    _searchError.value = "Ошибка поиска по email: ${exception.localizedMessage}"
                    _searchLoading.value = false
                }
        } else {
            db.collection("users")
                .whereEqualTo("username", query.trim().removePrefix("@"))
                .get()
                .addOnSuccessListener { result ->
                    _searchResults.value = result.documents.map { snap -> User.fromMapWithId(snap.id, snap.data) }
                    
                    // The chat query starts only after the user query succeeds, and loading ends
                    // only after it returns. User results can therefore appear while chats are
                    // still loading. Only public groups and channels are kept.
                    db.collection("chats")
                        .whereEqualTo("username", query.trim().removePrefix("@"))
                        .get()
                        .addOnSuccessListener { chatResult ->
                            val chats = chatResult.documents.map { snap -> Chat.fromMap(snap.id, snap.data) }
                                .filter { (it.type == "GROUP" || it.type == "CHANNEL") && !it.isPrivate }
                            _searchChatsResults.value = chats
                            _searchLoading.value = false
                        }
                        .addOnFailureListener { e ->
                            _searchError.value = "Ошибка поиска по чатам: ${e.localizedMessage}"
                            _searchLoading.value = false
                        }
                }
                .addOnFailureListener { exception ->
                    _searchError.value = "Ошибка поиска по username: ${exception.localizedMessage}"
                    _searchLoading.value = false
                }
        }
    }

    /**
     * Creates a group or channel whose only participant is the creator, who is also stored as
     * creatorId. A private chat is created at once; a public one first needs its username to be
     * free. onSuccess receives the new id once the chat document is written, and all errors go to
     * onFailure except when signed out, which returns silently.
     */
    fun createGroupOrChannel(
        name: String,
        username: String,
        description: String,
        type: String, // "GROUP" or "CHANNEL"
        isPrivate: Boolean,
        onSuccess: (String) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val uid = currentUserId ?: return
        // Private chats store an empty username. Public names lose surrounding spaces and one
        // leading "@", so " @team " becomes "team".
        val targetUsername = if (isPrivate) "" else username.trim().removePrefix("@")
        if (name.trim().isEmpty()) {
            onFailure("Название не может быть пустым")
            return
        }
        if (!isPrivate && targetUsername.isEmpty()) {
            onFailure("Имя пользователя не может быть пустым")
            return
        }

        // Held in a lambda so the private path and the end of the public name checks start the
        // same creation.
        val proceedWithCreation = {
            val newId = UUID.randomUUID().toString()
            val chat = Chat(
                id = newId,
                participants = listOf(uid),
                lastMessage = if (type == "GROUP") "Группа создана" else "Канал создан",
                lastMessageSender = "Система",
                lastMessageTimestamp = System.currentTimeMillis(),
                type = type,
                name = name.trim(),
                username = targetUsername,
                creatorId = uid,
                description = description.trim(),
                isPrivate = isPrivate
            )

            db.collection("chats").document(newId)
                .set(chat.toMap())
                .addOnSuccessListener {
                    // The creation system message is written without waiting for its result;
                    // onSuccess runs right after the write starts.
                    val sysMsgId = UUID.randomUUID().toString()
                    val sysMsg = Message(
                        id = sysMsgId,
                        senderId = "system",
                        senderName = "Система",
                        text = if (type == "GROUP") "Создана группа '$name'" else "Создан канал '$name'",
                        type = MessageType.TEXT,
                        timestamp = System.currentTimeMillis()
                    )
                    db.collection("chats").document(newId).collection("messages")
                        .document(sysMsgId).set(sysMsg.toMap())
                    onSuccess(newId)
                }
                .addOnFailureListener { e ->
                    onFailure("Ошибка создания: ${e.localizedMessage}")
                }
        }

        if (isPrivate) {
            proceedWithCreation()
        } else {
            // A name held by a user or by another chat is refused. The two checks run one after
            // the other, and creation starts only after both come back empty.
            db.collection("users")
                .whereEqualTo("username", targetUsername)
                .get()
                .addOnSuccessListener { snapshot ->
                    if (!snapshot.isEmpty) {
                        onFailure("Имя пользователя @$targetUsername уже занято пользователем")
                        return@addOnSuccessListener
                    }
                    db.collection("chats")
                        .whereEqualTo("username", targetUsername)
                        .get()
                        .addOnSuccessListener { chatSnapshot ->
                            if (!chatSnapshot.isEmpty) {
                                onFailure("Имя @$targetUsername уже занято другой группой или каналом")
                                return@addOnSuccessListener
                            }
                            proceedWithCreation()
                        }
                        .addOnFailureListener { e ->
                            onFailure("Ошибка проверки имени: ${e.localizedMessage}")
                        }
                }
                .addOnFailureListener { e ->
                    onFailure("Ошибка проверки имени: ${e.localizedMessage}")
                }
        }
    }

    /**
     * Finds the member by exact email or username, using the first match, then reads the chat and
     * refuses anyone already in it. Only groups get a system message; channels add members without
     * one.
     */
    fun addMemberToGroup(chatId: String, memberUsernameOrEmail: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        val cleanInput = memberUsernameOrEmail.trim().removePrefix("@")
        if (cleanInput.isEmpty()) {
            onFailure("Введите имя пользователя или email")
            return
        }

        val isEmail = Patterns.EMAIL_ADDRESS.matcher(cleanInput).matches()
        val query = if (isEmail) {
            db.collection("users").whereEqualTo("email", cleanInput)
        } else {
            db.collection("users").whereEqualTo("username", cleanInput)
        }

        query.get()
            .addOnSuccessListener { snapshot ->
                val userDoc = snapshot.documents.firstOrNull()
                if (userDoc == null) {
                    onFailure("Пользователь не найден")
                    return@addOnSuccessListener
                }
                val memberId = userDoc.id
                db.collection("chats").document(chatId).get()
                    .addOnSuccessListener { chatDoc ->
                        if (!chatDoc.exists()) {
                            onFailure("Чат не найден")
                            return@addOnSuccessListener
                        }
                        val chat = Chat.fromMap(chatDoc.id, chatDoc.data)
                        if (chat.participants.contains(memberId)) {
                            onFailure("Пользователь уже является участником")
                            return@addOnSuccessListener
                        }
                        // The whole participants array is replaced with the copy just read plus
                        // the member.
                        val updatedParticipants = chat.participants + memberId
                        db.collection("chats").document(chatId)
                            .update("participants", updatedParticipants)
                            .addOnSuccessListener {
                                if (chat.type == "GROUP") {
                                    // Name fallback: displayName "" with username "bob" gives
                                    // "bob"; a missing displayName field gives "Пользователь".
                                    val memberName = userDoc.getString("displayName")
                                        ?.ifEmpty { userDoc.getString("username") ?: "" } ?: "Пользователь"
                                    val sysMsgId = UUID.randomUUID().toString()
                                    val sysMsg = Message(
                                        id = sysMsgId,
                                        senderId = "system",
                                        senderName = "Система",
                                        text = "Пользователь $memberName добавлен в группу",
                                        type = MessageType.TEXT,
                                        timestamp = System.currentTimeMillis()
                                    )
                                    db.collection("chats").document(chatId).collection("messages")
                                        .document(sysMsgId).set(sysMsg.toMap())
                                }
                                onSuccess()
                            }
                            .addOnFailureListener { e ->
                                onFailure("Ошибка добавления: ${e.localizedMessage}")
                            }
                    }
            }
            .addOnFailureListener { e ->
                onFailure("Ошибка поиска пользователя: ${e.localizedMessage}")
            }
    }

    /**
     * Already being a member counts as success without any write. arrayUnion adds the uid on the
     * server instead of replacing the array, so concurrent joins keep each other and the uid is
     * never added twice.
     */
    fun joinGroupOrChannel(chat: Chat, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        val uid = currentUserId ?: return
        if (chat.participants.contains(uid)) {
            onSuccess()
            return
        }
        db.collection("chats").document(chat.id)
            .update("participants", FieldValue.arrayUnion(uid))
            .addOnSuccessListener {
                if (chat.type == "GROUP") {
                    val userName = _currentUser.value?.displayName
                        ?.ifEmpty { _currentUser.value?.username ?: "" } ?: "Пользователь"
                    val sysMsgId = UUID.randomUUID().toString()
                    val sysMsg = Message(
                        id = sysMsgId,
                        senderId = "system",
                        senderName = "Система",
                        text = "$userName присоединился к группе",
                        type = MessageType.TEXT,
                        timestamp = System.currentTimeMillis()
                    )
                    db.collection("chats").document(chat.id).collection("messages")
                        .document(sysMsgId).set(sysMsg.toMap())
                }
                onSuccess()
            }
            .addOnFailureListener { e ->
                onFailure("Не удалось вступить: ${e.localizedMessage}")
            }
    }

    // Starting or finding existing chat room by user
    fun startChatWithUser(otherUser: User, onChatReady: (String) -> Unit) {
        val uid = currentUserId ?: return
        _chatState.value = OperationState.Loading

        db.collection("users")
            .whereEqualTo("username", otherUser.username)
            .get()
            .addOnSuccessListener { snapshot ->
                val otherUid = snapshot.documents.firstOrNull()?.id
                if (otherUid == null) {
                    _chatState.value = OperationState.Error("Пользователь не найден")
                    return@addOnSuccessListener
                }
                if (uid == otherUid) {
                    _chatState.value = OperationState.Error("Нельзя создать чат с самим собой")
                    return@addOnSuccessListener
                }

                db.collection("chats")
                    .whereArrayContains("participants", uid)
                    .get()
                    .addOnSuccessListener { chatSnapshot ->
                        val existingChatDoc = chatSnapshot.documents.find { doc ->
                            val participants = doc.get("participants") as? List<*>
                            // A chat document with no type field counts as DIRECT.
                            val type = doc.getString("type") ?: "DIRECT"
                            type == "DIRECT" && participants?.contains(otherUid) == true
                        }

                        if (existingChatDoc != null) {
                            _chatState.value = OperationState.Success
                            onChatReady(existingChatDoc.id)
                        } else {
                            // The id joins both uids sorted with "_", so both users derive the
                            // same id: "b7" and "a3" give "a3_b7". set() writes the whole document
                            // under that id.
                            val newChatId = listOf(uid, otherUid).sorted().joinToString("_")
                            // lastMessageSender is empty, so checkForIncomingNotifications raises
                            // no alert for this starter text.
                            val newChat = Chat(
                                id = newChatId,
                                participants = listOf(uid, otherUid),
                                lastMessage = "Начать диалог...",
                                lastMessageSender = "",
                                lastMessageTimestamp = System.currentTimeMillis()
                            )
                            db.collection("chats").document(newChatId)
                                .set(newChat.toMap())
                                .addOnSuccessListener {
                                    _chatState.value = OperationState.Success
                                    onChatReady(newChatId)
                                }
                                .addOnFailureListener { e ->
                                    _chatState.value = OperationState.Error("Ошибка создания чата: ${e.localizedMessage}")
                                }
                        }
                    }
                    .addOnFailureListener { exception ->
                        _chatState.value = OperationState.Error("Ошибка загрузки чатов: ${exception.localizedMessage}")
                    }
            }
            .addOnFailureListener { e ->
                _chatState.value = OperationState.Error("Ошибка поиска uid получателя: ${e.localizedMessage}")
            }
    }

    /**
     * Writes the message under a fresh UUID, then updates the chat's summary fields. The summary
     * changes only after the message write succeeds, and failures are not reported. Signed out,
     * nothing happens.
     */
    fun sendMessage(chatId: String, content: String, type: MessageType = MessageType.TEXT) {
        val uid = currentUserId ?: return
        // The sender name is displayName, or username when displayName is empty, and "User" when
        // neither gives a value.
        val senderName = _currentUser.value?.displayName
            ?.ifEmpty { _currentUser.value?.username } ?: "User"
        val messageId = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()

        val message = Message(
            id = messageId,
            senderId = uid,
            senderName = senderName,
            text = content,
            type = type,
            timestamp = timestamp
        )

        db.collection("chats").document(chatId)
            .collection("messages").document(messageId)
            .set(message.toMap())
            .addOnSuccessListener {
                // Update last message of the chat
                val displayLastMessage = when (type) {
                    MessageType.TEXT -> content
                    MessageType.IMAGE -> "📷 Фотография"
                    MessageType.AUDIO -> "🎤 Голосовое сообщение"
                }
                db.collection("chats").document(chatId).update(
                    mapOf(
                        "lastMessage" to displayLastMessage,
                        "lastMessageSender" to senderName,
                        "lastMessageTimestamp" to System.currentTimeMillis()
                    )
                )
            }
    }

    // Save optimized profile photo, backed by Base64 text field in Firestore
    fun uploadProfilePhoto(bitmap: Bitmap) {
        val uid = currentUserId ?: return
        _profileState.value = OperationState.Loading

        val base64Str = Base64Utils.bitmapToBase64(bitmap, 40)
        
        // Save directly to Firestore as Base64 string
        db.collection("users").document(uid)
            .update("profilePhotoDataUrl", base64Str)
            .addOnSuccessListener {
                _profileState.value = OperationState.Success
            }
            .addOnFailureListener { e ->
                _profileState.value = OperationState.Error("Ошибка сохранения фото: ${e.localizedMessage}")
            }
    }

    // Update profile data including username validation rules
    fun updateProfile(
        newDisplayName: String,
        newBio: String,
        newUsername: String,
        allowEmailSearch: Boolean,
        showEmailInProfile: Boolean
    ) {
        // Checks in order: blank username, then format via UsernameValidator, and only then sets
        // Loading. The uniqueness query runs only when the name differs from the cached profile,
        // so keeping one's own name is never reported as taken. If currentUser is not loaded yet,
        // any name counts as changed.
        val uid = currentUserId ?: return
        val cleanUsername = newUsername.trim()
        if (cleanUsername.isEmpty()) {
            _profileState.value = OperationState.Error("Имя пользователя не может быть пустым")
            return
        }
        if (!UsernameValidator.isValid(cleanUsername)) {
            _profileState.value = OperationState.Error("Имя пользователя должно соответствовать: текст.2цифры.2буквы (например, alex.25.us)")
            return
        }

        _profileState.value = OperationState.Loading

        // If username changed, check if the new username is already taken
        val isUsernameChanged = cleanUsername != _currentUser.value?.username
        if (isUsernameChanged) {
            db.collection("users")
                .whereEqualTo("username", cleanUsername)
                .get()
                .addOnSuccessListener { snapshot ->
                    if (!snapshot.isEmpty) {
                        _profileState.value = OperationState.Error("Имя пользователя '$cleanUsername' уже занято")
                    } else {
                        executeProfileUpdate(uid, newDisplayName, newBio, cleanUsername, allowEmailSearch, showEmailInProfile)
                    }
                }
                .addOnFailureListener { e ->
                    _profileState.value = OperationState.Error("Ошибка проверки имени: ${e.localizedMessage}")
                }
        } else {
            executeProfileUpdate(uid, newDisplayName, newBio, cleanUsername, allowEmailSearch, showEmailInProfile)
        }
    }

    /**
     * One update call carries all fields. Display name and bio are trimmed here; the username
     * arrives already trimmed.
     */
    private fun executeProfileUpdate(
        uid: String,
        displayName: String,
        bio: String,
        username: String,
        allowEmailSearch: Boolean,
        showEmailInProfile: Boolean
    ) {
        val updates = mapOf(
            "displayName" to displayName.trim(),
            "bio" to bio.trim(),
            "username" to username,
            // Field paths, so that the rest of settings (isDarkMode) stays as saved
            "settings.allowEmailSearch" to allowEmailSearch,
            "settings.showEmailInProfile" to showEmailInProfile
        )
        db.collection("users").document(uid)
            .update(updates)
            .addOnSuccessListener {
                _profileState.value = OperationState.Success
            }
            .addOnFailureListener { e ->
                _profileState.value = OperationState.Error("Не удалось обновить данные: ${e.localizedMessage}")
            }
    }

    /**
     * Returns profileState to Idle, so a Success or Error from the last operation is no longer
     * shown.
     */
    fun clearProfileState() {
        _profileState.value = OperationState.Idle
    }

    // --- VOICE RECORDING CAPABILITIES ---
    fun startVoiceRecording(context: Context) {
        if (audioRecorder == null) {
            audioRecorder = AudioRecorder(context)
        }
        audioRecorder?.startRecording()
        _isRecording.value = true
    }

    /**
     * Whatever stopRecording returns is sent as an AUDIO message whose text is that string. A null
     * result sends nothing but still lowers isRecording.
     */
    fun stopVoiceRecordingAndSend(chatId: String) {
        val base64Audio = audioRecorder?.stopRecording()
        _isRecording.value = false
        if (base64Audio != null) {
            sendMessage(chatId, base64Audio, MessageType.AUDIO)
        }
    }

    /**
     * Toggle: tapping the playing message A stops it; tapping B while A plays stops and releases
     * A, then starts B. The completion callback clears the id and the player when playback ends.
     */
    fun playVoiceMessage(context: Context, message: Message) {
        val isAlreadyPlaying = _playingMessageId.value == message.id

        // Stop active playback if any
        currentPlayingPlayer?.stop()
        currentPlayingPlayer?.release()
        currentPlayingPlayer = null
        _playingMessageId.value = null

        if (isAlreadyPlaying) {
            // Just stopping it (Toggle logic)
            return
        }

        _playingMessageId.value = message.id
        currentPlayingPlayer = Base64Utils.playBase64Audio(context, message.text) {
            _playingMessageId.value = null
            currentPlayingPlayer = null
        }
    }

    // --- BLOCKED USERS LOGIC ---
    fun loadBlockedUsersProfiles() {
        val blockedIds = _currentUser.value?.blockedUsers ?: emptyList()
        if (blockedIds.isEmpty()) {
            _blockedUsersProfiles.value = emptyList()
            return
        }

        val resolved = mutableListOf<User>()
        var count = 0
        blockedIds.forEach { id ->
            db.collection("users").document(id).get()
                .addOnSuccessListener { doc ->
                    if (doc.exists()) {
                        resolved.add(User.fromMapWithId(doc.id, doc.data))
                    }
                    count++
                    if (count == blockedIds.size) {
                        _blockedUsersProfiles.value = resolved
                    }
                }
                .addOnFailureListener {
                    count++
                    if (count == blockedIds.size) {
                        _blockedUsersProfiles.value = resolved
                    }
                }
        }
    }

    /**
     * Builds the new array from the cached blockedUsers and writes it whole. onComplete runs only
     * on a successful write, or at once if the user is already blocked. The profile listener's
     * echo then refreshes currentUser, the message filter and the blocked profiles.
     */
    fun blockUser(otherUserId: String, onComplete: () -> Unit) {
        val uid = currentUserId ?: return
        val currentBlocked = _currentUser.value?.blockedUsers ?: emptyList()
        if (!currentBlocked.contains(otherUserId)) {
            val updated = currentBlocked + otherUserId
            db.collection("users").document(uid)
                .update("blockedUsers", updated)
                .addOnSuccessListener { onComplete() }
        } else {
            onComplete()
        }
    }

    /**
     * Mirrors blockUser: removes the id from the cached list and writes the array whole.
     * onComplete runs at once if the id was not blocked.
     */
    fun unblockUser(otherUserId: String, onComplete: () -> Unit) {
        val uid = currentUserId ?: return
        val currentBlocked = _currentUser.value?.blockedUsers ?: emptyList()
        if (currentBlocked.contains(otherUserId)) {
            val updated = currentBlocked - otherUserId
            db.collection("users").document(uid)
                .update("blockedUsers", updated)
                .addOnSuccessListener { onComplete() }
        } else {
            onComplete()
        }
    }

    // --- CHAT REMOVAL LOGIC ---
    fun deleteChat(chatId: String, onComplete: () -> Unit, onFailure: (String) -> Unit) {
        db.collection("chats").document(chatId)
            .delete()
            .addOnSuccessListener {
                // Attempt to delete messages subcollection
                db.collection("chats").document(chatId).collection("messages")
                    .get()
                    .addOnSuccessListener { snapshot ->
                        val batch = db.batch()
                        snapshot.documents.forEach { doc ->
                            batch.delete(doc.reference)
                        }
                        batch.commit().addOnCompleteListener {
                            onComplete()
                        }
                    }
                    .addOnFailureListener {
                        onComplete()
                    }
            }
            .addOnFailureListener { e ->
                onFailure("Не удалось удалить чат: ${e.localizedMessage}")
            }
    }

    // --- EMOJI REACTIONS LOGIC ---
    fun toggleReaction(chatId: String, messageId: String, emoji: String) {
        // reactions maps uid to emoji, so each user has at most one reaction per message. The
        // transaction reads and writes together, and Firestore reruns it if the document changes
        // in between, so other users' reactions are kept. Tapping the same emoji again removes it;
        // tapping a different one replaces it.
        val uid = currentUserId ?: return
        val msgRef = db.collection("chats").document(chatId).collection("messages").document(messageId)
        
        db.runTransaction { transaction ->
            val snapshot = transaction.get(msgRef)
            val currentReactions = (snapshot.get("reactions") as? Map<String, String>) ?: emptyMap()
            val updatedReactions = currentReactions.toMutableMap()
            
            if (updatedReactions[uid] == emoji) {
                updatedReactions.remove(uid)
            } else {
                updatedReactions[uid] = emoji
            }
            
            transaction.update(msgRef, "reactions", updatedReactions)
        }.addOnFailureListener {
            // silently ignore
        }
    }

    /**
     * A non-creator who leaves while others remain is removed from participants, and a system
     * message names a group or a channel. When the creator leaves, or when no participants would
     * remain, the chat document is deleted instead. Example: participants [c, u] with creator c: u
     * leaving gives [c]; c leaving deletes the chat. Failures are not reported.
     */
    fun leaveGroupOrChannel(chat: Chat, onSuccess: () -> Unit) {
        val uid = currentUserId ?: return
        val updatedParticipants = chat.participants - uid
        if (updatedParticipants.isNotEmpty() && chat.creatorId != uid) {
            db.collection("chats").document(chat.id)
                .update("participants", updatedParticipants)
                .addOnSuccessListener {
                    val userName = _currentUser.value?.displayName
                        ?.ifEmpty { _currentUser.value?.username ?: "" } ?: "Пользователь"
                    val sysMsgId = UUID.randomUUID().toString()
                    val sysMsg = Message(
                        id = sysMsgId,
                        senderId = "system",
                        senderName = "Система",
                        text = "$userName покинул ${if (chat.type == "GROUP") "группу" else "канал"}",
                        type = MessageType.TEXT,
                        timestamp = System.currentTimeMillis()
                    )
                    db.collection("chats").document(chat.id).collection("messages")
                        .document(sysMsgId).set(sysMsg.toMap())

                    onSuccess()
                }
        } else {
            db.collection("chats").document(chat.id).delete()
                .addOnSuccessListener {
                    onSuccess()
                }
        }
    }

    /**
     * Reads the chat, refuses members who are already admins, and writes the admins array as the
     * copy just read plus the member. The member's document is then read only for the system
     * message name; if that read fails, onSuccess still runs, since the admin write already
     * succeeded. Groups and channels both get the message.
     */
    fun promoteToAdmin(chatId: String, memberId: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        db.collection("chats").document(chatId).get()
            .addOnSuccessListener { chatDoc ->
                if (!chatDoc.exists()) {
                    onFailure("Чат не найден")
                    return@addOnSuccessListener
                }
                val chat = Chat.fromMap(chatDoc.id, chatDoc.data)
                if (chat.admins.contains(memberId)) {
                    onFailure("Пользователь уже является администратором")
                    return@addOnSuccessListener
                }
                val updatedAdmins = chat.admins + memberId
                db.collection("chats").document(chatId)
                    .update("admins", updatedAdmins)
                    .addOnSuccessListener {
                        db.collection("users").document(memberId).get()
                            .addOnSuccessListener { userDoc ->
                                val memberName = userDoc.getString("displayName")
                                    ?.ifEmpty { userDoc.getString("username") ?: "" } ?: "Пользователь"
                                val sysMsgId = UUID.randomUUID().toString()
                                val sysMsg = Message(
                                    id = sysMsgId,
                                    senderId = "system",
                                    senderName = "Система",
                                    text = "Пользователь $memberName назначен администратором",
                                    type = MessageType.TEXT,
                                    timestamp = System.currentTimeMillis()
                                )
                                db.collection("chats").document(chatId).collection("messages")
                                    .document(sysMsgId).set(sysMsg.toMap())
                                onSuccess()
                            }
                            .addOnFailureListener { onSuccess() }
                    }
                    .addOnFailureListener { e ->
                        onFailure("Ошибка назначения админом: ${e.localizedMessage}")
                    }
            }
            .addOnFailureListener { e -> onFailure("Ошибка: ${e.localizedMessage}") }
    }

    /**
     * Mirrors promoteToAdmin: refuses members who are not admins, writes the array without the
     * member, and runs onSuccess even if the name lookup fails.
     */
    fun demoteFromAdmin(chatId: String, memberId: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        db.collection("chats").document(chatId).get()
            .addOnSuccessListener { chatDoc ->
                if (!chatDoc.exists()) {
                    onFailure("Чат не найден")
                    return@addOnSuccessListener
                }
                val chat = Chat.fromMap(chatDoc.id, chatDoc.data)
                if (!chat.admins.contains(memberId)) {
                    onFailure("Пользователь не является администратором")
                    return@addOnSuccessListener
                }
                val updatedAdmins = chat.admins - memberId
                db.collection("chats").document(chatId)
                    .update("admins", updatedAdmins)
                    .addOnSuccessListener {
                        db.collection("users").document(memberId).get()
                            .addOnSuccessListener { userDoc ->
                                val memberName = userDoc.getString("displayName")
                                    ?.ifEmpty { userDoc.getString("username") ?: "" } ?: "Пользователь"
                                val sysMsgId = UUID.randomUUID().toString()
                                val sysMsg = Message(
                                    id = sysMsgId,
                                    senderId = "system",
                                    senderName = "Система",
                                    text = "Пользователь $memberName разжалован из администраторов",
                                    type = MessageType.TEXT,
                                    timestamp = System.currentTimeMillis()
                                )
                                db.collection("chats").document(chatId).collection("messages")
                                    .document(sysMsgId).set(sysMsg.toMap())
                                onSuccess()
                            }
                            .addOnFailureListener { onSuccess() }
                    }
                    .addOnFailureListener { e ->
                        onFailure("Ошибка разжалования: ${e.localizedMessage}")
                    }
            }
            .addOnFailureListener { e -> onFailure("Ошибка: ${e.localizedMessage}") }
    }

    /**
     * participants and admins are trimmed in a single update, so a removed member never stays an
     * admin. As with promotion, the name lookup only shapes the system message, and its failure
     * still leads to onSuccess.
     */
    fun removeMemberFromChat(chatId: String, memberId: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        db.collection("chats").document(chatId).get()
            .addOnSuccessListener { chatDoc ->
                if (!chatDoc.exists()) {
                    onFailure("Чат не найден")
                    return@addOnSuccessListener
                }
                val chat = Chat.fromMap(chatDoc.id, chatDoc.data)
                val updatedParticipants = chat.participants - memberId
                val updatedAdmins = chat.admins - memberId
                val updates = mapOf(
                    "participants" to updatedParticipants,
                    "admins" to updatedAdmins
                )
                db.collection("chats").document(chatId)
                    .update(updates)
                    .addOnSuccessListener {
                        db.collection("users").document(memberId).get()
                            .addOnSuccessListener { userDoc ->
                                val memberName = userDoc.getString("displayName")
                                    ?.ifEmpty { userDoc.getString("username") ?: "" } ?: "Пользователь"
                                val sysMsgId = UUID.randomUUID().toString()
                                val sysMsg = Message(
                                    id = sysMsgId,
                                    senderId = "system",
                                    senderName = "Система",
                                    text = "Пользователь $memberName удален из беседы",
                                    type = MessageType.TEXT,
                                    timestamp = System.currentTimeMillis()
                                )
                                db.collection("chats").document(chatId).collection("messages")
                                    .document(sysMsgId).set(sysMsg.toMap())
                                onSuccess()
                            }
                            .addOnFailureListener { onSuccess() }
                    }
                    .addOnFailureListener { e ->
                        onFailure("Ошибка удаления пользователя: ${e.localizedMessage}")
                    }
            }
            .addOnFailureListener { e -> onFailure("Ошибка: ${e.localizedMessage}") }
    }

    /**
     * Follows the creation rules: the name must not be blank, a public chat needs a username, and
     * a private chat clears it. For a public chat, the current username is read first; an
     * unchanged name updates directly, so the chat's own name is not reported as taken. A changed
     * name must be free among users and then among chats.
     */
    fun updateChatSettings(
        chatId: String,
        newName: String,
        newDescription: String,
        isPrivate: Boolean,
        newUsername: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        // "@news" becomes "news"; a private chat always stores an empty username.
        val cleanUsername = if (isPrivate) "" else newUsername.trim().removePrefix("@")
        if (newName.trim().isEmpty()) {
            onFailure("Название не может быть пустым")
            return
        }
        if (!isPrivate && cleanUsername.isEmpty()) {
            onFailure("Имя пользователя не может быть пустым")
            return
        }

        val performUpdate = {
            val updates = mapOf(
                "name" to newName.trim(),
                "description" to newDescription.trim(),
                "isPrivate" to isPrivate,
                "username" to cleanUsername
            )
            db.collection("chats").document(chatId).update(updates)
                .addOnSuccessListener { onSuccess() }
                .addOnFailureListener { e ->
                    onFailure("Ошибка обновления: ${e.localizedMessage}")
                }
        }

        if (isPrivate) {
            performUpdate()
        } else {
            db.collection("chats").document(chatId).get()
                .addOnSuccessListener { existingDoc ->
                    val currentUsername = existingDoc.getString("username") ?: ""
                    if (currentUsername == cleanUsername) {
                        performUpdate()
                    } else {
                        db.collection("users")
                            .whereEqualTo("username", cleanUsername)
                            .get()
                            .addOnSuccessListener { snapshot ->
                                if (!snapshot.isEmpty) {
                                    onFailure("Имя пользователя @$cleanUsername уже занято пользователем")
                                    return@addOnSuccessListener
                                }
                                db.collection("chats")
                                    .whereEqualTo("username", cleanUsername)
                                    .get()
                                    .addOnSuccessListener { chatSnapshot ->
                                        if (!chatSnapshot.isEmpty) {
                                            onFailure("Имя @$cleanUsername уже занято другой группой или каналом")
                                            return@addOnSuccessListener
                                        }
                                        performUpdate()
                                    }
                                    .addOnFailureListener { e ->
                                        onFailure("Ошибка проверки имени: ${e.localizedMessage}")
                                    }
                            }
                            .addOnFailureListener { e ->
                                onFailure("Ошибка проверки имени: ${e.localizedMessage}")
                            }
                    }
                }
                .addOnFailureListener { e ->
                    onFailure("Ошибка получения данных чата: ${e.localizedMessage}")
                }
        }
    }

    /**
     * Deletes only the message document and leaves the chat's lastMessage fields as they were.
     */
    fun deleteMessage(chatId: String, messageId: String, onSuccess: () -> Unit, onFailure: (String) -> Unit) {
        db.collection("chats").document(chatId).collection("messages").document(messageId)
            .delete()
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> onFailure("Не удалось удалить сообщение: ${e.localizedMessage}") }
    }

    /**
     * Reads all ids at once and calls onResult once every read has answered. Each id yields
     * exactly one user (its profile, a "deleted" placeholder, or an "error" placeholder), so the
     * result size equals the input size, in completion order. Example: for [a, b] with b missing,
     * onResult gets a's profile and b's placeholder in whichever order they arrived. An empty
     * input returns an empty list at once.
     */
    fun fetchUsers(userIds: List<String>, onResult: (List<User>) -> Unit) {
        if (userIds.isEmpty()) {
            onResult(emptyList())
            return
        }
        val usersList = mutableListOf<User>()
        var count = 0
        userIds.forEach { id ->
            db.collection("users").document(id).get()
                .addOnSuccessListener { doc ->
                    if (doc.exists()) {
                        usersList.add(User.fromMapWithId(doc.id, doc.data))
                    } else {
                        usersList.add(User(uid = id, username = "deleted", displayName = "Удаленный пользователь"))
                    }
                    count++
                    if (count == userIds.size) {
                        onResult(usersList)
                    }
                }
                .addOnFailureListener {
                    usersList.add(User(uid = id, username = "error", displayName = "Ошибка загрузки"))
                    count++
                    if (count == userIds.size) {
                        onResult(usersList)
                    }
                }
        }
    }

    /**
     * Removes the auth listener first, so a late sign-in event cannot start new snapshot listeners
     * during teardown. Then it stops any recording, removes the three snapshot listeners and
     * releases the audio player.
     */
    override fun onCleared() {
        auth.removeAuthStateListener(authStateListener)
        audioRecorder?.stopRecording()
        userListener?.remove()
        chatsListener?.remove()
        messagesListener?.remove()
        currentPlayingPlayer?.release()
        super.onCleared()
    }
}
