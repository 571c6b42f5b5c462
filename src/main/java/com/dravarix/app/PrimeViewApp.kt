/*
 * Start-up flow and root composable of the app. startUp takes the first server candidate whose
 * health check passes, then gets a device identity and fetches the bootstrap, registering the
 * device again on 401, 403 or 404. PrimeViewApp runs startUp whenever the stage is LOADING and
 * routes the result to the content, payment or activation screen, or to a connection error. Every
 * reload or verify button just sets the stage back to LOADING. Unread messages show beneath every
 * stage except loading and errors. The server dialog saves a new API address through
 * saveServerSettings, which also gets the content states to clear.
 */
package com.dravarix.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.dravarix.app.SharedComposables as Labels

/** What start-up found: the reachable server, this device's identity and its bootstrap. */
class StartUp(val api: PrimeViewApi, val identity: DeviceIdentity, val bootstrap: DeviceBootstrap)

/**
 * Health check over the connection candidates, device identity, then bootstrap (registering the
 * device again when the backend no longer knows it).
 */
suspend fun startUp(
    context: Context,
    serverConfigStore: ServerConfigStore,
    identityStore: DeviceIdentityStore,
    serverConfig: MutableState<ServerConfig?>,
    identityState: MutableState<DeviceIdentity?>,
): StartUp {
    /**
     * Reuses the config already held in state; only when none is set is it loaded from the store
     * and published to that state.
     */
    val config = serverConfig.value ?: serverConfigStore.load().also { serverConfig.value = it }
    /**
     * Keeps the most recent candidate failure, so it can be rethrown when no candidate responds.
     */
    var failure: Throwable? = null
    /**
     * Candidates are tried in order and the first healthy one wins, e.g. if the first fails and
     * the second passes, the second is used; the fallback exception is thrown only when there were
     * no candidates at all.
     */
    val reachable = ServerConfigStore.connectionCandidates(config).firstOrNull { candidate ->
        runCatching { withContext(Dispatchers.IO) { fetchHealthVersion(candidate.apiBaseUrl) } }
            .onFailure { failure = it }.isSuccess
    } ?: throw failure ?: PrimeViewApiException("Serverul ROTV Live nu este configurat.")
    val api = PrimeViewApi(reachable.apiBaseUrl)
    /**
     * The identity goes into a reference the bootstrap helpers receive, and the element is read
     * only after bootstrap, so whatever identity they leave there is what gets published and
     * returned.
     */
    val currentIdentity = Ref.ObjectRef<DeviceIdentity>()
    currentIdentity.element = currentIdentityOrEnsure(identityState, identityStore, api, context)
    val bootstrap = withContext(Dispatchers.IO) {
        try {
            fetchBootstrap(api, currentIdentity)
        } catch (error: PrimeViewApiException) {
            // Only 401, 403 and 404 lead to ensureBootstrap; any other status, or a null code when
            // the server never answered, is rethrown.
            if (error.code !in listOf(401, 403, 404)) throw error
            ensureBootstrap(identityStore, currentIdentity, api, context)
        }
    }
    /**
     * Published only after bootstrap succeeds, so a failed start-up leaves the previous identity
     * state untouched.
     */
    identityState.value = currentIdentity.element
    return StartUp(api, currentIdentity.element, bootstrap)
}

fun openUrl(context: Context, url: String) {
    // Failures such as no installed app being able to open the URL are swallowed; NEW_TASK lets a
    // non-activity context start the view.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

@Composable
fun PrimeViewApp() {
    val context = LocalContext.current
    val serverConfigStore = remember { ServerConfigStore(context) }
    val identityStore = remember { DeviceIdentityStore(context) }
    val scope = rememberCoroutineScope()
    // Starts in LOADING, so the effect below runs start-up on first composition.
    val stage = remember { mutableStateOf(AppStage.LOADING) }
    val serverConfig = remember { mutableStateOf<ServerConfig?>(null) }
    val identityState = remember { mutableStateOf<DeviceIdentity?>(null) }
    val started = remember { mutableStateOf<StartUp?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val content = remember { ContentState() }
    val showServerSettings = remember { mutableStateOf(false) }
    val serverSettingsBusy = remember { mutableStateOf(false) }
    val serverSettingsMessage = remember { mutableStateOf<String?>(null) }
    // Ids of messages closed in this run; they stay hidden even while the bootstrap still reports
    // them as unread.
    val closedMessages = remember { mutableStateOf(setOf<String>()) }

    // Re-runs when the stage or the config changes but does work only in LOADING, so setting
    // LOADING is how every reload and payment check repeats start-up.
    LaunchedEffect(stage.value, serverConfig.value) {
        if (stage.value != AppStage.LOADING) return@LaunchedEffect
        runCatching { startUp(context, serverConfigStore, identityStore, serverConfig, identityState) }
            .onSuccess { result ->
                started.value = result
                errorMessage.value = null
                // canAccess wins over paymentRequired: both true gives CONTENT, only
                // paymentRequired gives PAYMENT, and neither gives ACTIVATION.
                stage.value = when {
                    result.bootstrap.canAccess -> AppStage.CONTENT
                    result.bootstrap.paymentRequired -> AppStage.PAYMENT
                    else -> AppStage.ACTIVATION
                }
            }
            .onFailure { error ->
                errorMessage.value = error.message ?: "Serverul ROTV Live nu poate fi contactat."
                // Any start-up failure, including a bootstrap error that was rethrown, ends on
                // this screen with its message.
                stage.value = AppStage.CONNECTION_ERROR
            }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFF020714))) {
        val current = started.value
        // Weight 1f gives the stage all the height the messages panel below does not take.
        Box(Modifier.weight(1f)) { when (stage.value) {
            AppStage.LOADING -> CenteredPanel {
                CircularProgressIndicator()
                Text("Se conectează la ROTV Live…", Modifier.padding(top = 16.dp), color = Color(0xFF9AA6BD))
            }
            AppStage.CONNECTION_ERROR -> CenteredPanel {
                Text("Serverul nu răspunde", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(errorMessage.value.orEmpty(), Modifier.padding(vertical = 12.dp), color = Color(0xFFFF7085))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = { stage.value = AppStage.LOADING }, content = Labels.reloadOutlined)
                    Button(onClick = { showServerSettings.value = true }, content = Labels.configureServer)
                }
            }
            // Stages that need start-up data draw nothing while no start-up result is held.
            AppStage.ACTIVATION -> if (current != null) ActivationScreen(current.bootstrap, onReload = { stage.value = AppStage.LOADING }, onConfigureServer = { showServerSettings.value = true })
            // Verify repeats the whole start-up, which fetches the bootstrap again and routes by
            // its flags; Back goes to activation without reloading.
            AppStage.PAYMENT -> if (current != null) PaymentScreen(current.api, current.identity, onVerify = { stage.value = AppStage.LOADING }, onBack = { stage.value = AppStage.ACTIVATION })
            AppStage.CONTENT -> if (current != null) ContentStage(current.api, current.identity, current.bootstrap, content, onConfigureServer = { showServerSettings.value = true })
        } }
        // Messages come from the bootstrap captured at start-up and are not fetched again until
        // start-up runs again.
        if (current != null && stage.value != AppStage.LOADING && stage.value != AppStage.CONNECTION_ERROR) {
            // E.g. three messages, one already read and one closed here, leave one shown.
            val unread = current.bootstrap.messages.filter { !it.read && it.id !in closedMessages.value }
            if (unread.isNotEmpty()) {
                MessagesPanel(unread) { message ->
                    closedMessages.value = closedMessages.value + message.id
                    scope.launch(Dispatchers.IO) { markMessageAsRead(current.api, current.identity, message) }
                }
            }
        }
    }

    if (showServerSettings.value) {
        // The remembered text lives only while the dialog is shown, so each opening fills it again
        // from the current config.
        var apiUrl by remember { mutableStateOf(serverConfig.value?.apiBaseUrl.orEmpty()) }
        // Tapping outside or pressing back is ignored while a save is in progress.
        AlertDialog(
            onDismissRequest = { if (!serverSettingsBusy.value) showServerSettings.value = false },
            title = Labels.serverRotvLive,
            text = {
                Column {
                    OutlinedTextField(value = apiUrl, onValueChange = { apiUrl = it }, label = Labels.apiHint, singleLine = true)
                    // Fills the field with the loaded config's address, or the preset's when none
                    // is loaded; nothing is saved until confirmed.
                    TextButton(
                        onClick = { apiUrl = (serverConfig.value ?: ServerConfigStore.buildPreset()).apiBaseUrl },
                        content = Labels.networkCurrent,
                    )
                    serverSettingsMessage.value?.let { Text(it, color = Color(0xFFFF7085)) }
                }
            },
            confirmButton = {
                Button(
                    enabled = !serverSettingsBusy.value,
                    onClick = {
                        scope.launch {
                            // Runs in the app's scope, so it outlives the dialog; it gets the busy
                            // and message flags, the address, the stores, the content states, the
                            // error message, the stage and the dialog flag to update.
                            saveServerSettings(
                                serverSettingsBusy, serverSettingsMessage, apiUrl, serverConfigStore, serverConfig,
                                content.liveItems, content.movieItems, content.seriesItems, content.loadedSections,
                                content.selectedPlayerItem, content.selectedLivePlayerItem, content.selectedDetailItem,
                                content.selectedSeriesEpisodes, errorMessage, stage, showServerSettings,
                            )
                        }
                    },
                    content = Labels.saveAndVerify,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        serverSettingsMessage.value = null
                        showServerSettings.value = false
                    },
                    content = Labels.cancel,
                )
            },
        )
    }
}

@Composable
private fun CenteredPanel(content: @Composable () -> Unit) {
    // Scrolls vertically so tall content stays reachable on short screens, and is centered when it
    // fits.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(R.drawable.primeview_logo), "ROTV Live", Modifier.size(72.dp))
        Text("ROTV Live", Modifier.padding(bottom = 20.dp), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun ActivationScreen(bootstrap: DeviceBootstrap, onReload: () -> Unit, onConfigureServer: () -> Unit) {
    CenteredPanel {
        Text("Activează dispozitivul", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("Cod de activare", Modifier.padding(top = 16.dp), color = Color(0xFF9AA6BD))
        Text(bootstrap.activationCode, color = Color(0xFF67C9FF), fontSize = 40.sp, fontWeight = FontWeight.Bold)
        Text("Stare: ${bootstrap.status} · Licență: ${bootstrap.licenseType}", Modifier.padding(top = 12.dp), color = Color.White)
        // Trial end and license expiry appear only when the bootstrap has them.
        bootstrap.trialEndsAt?.let { Text("Perioada de probă se încheie: $it", color = Color(0xFF9AA6BD)) }
        bootstrap.licenseExpiresAt?.let { Text("Licența expiră: $it", color = Color(0xFF9AA6BD)) }
        Row(Modifier.padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(onClick = onReload, content = Labels.activationReload)
            TextButton(onClick = onConfigureServer, content = Labels.configureServer)
        }
    }
}

@Composable
private fun PaymentScreen(api: PrimeViewApi, identity: DeviceIdentity, onVerify: () -> Unit, onBack: () -> Unit) {
    var payment by remember { mutableStateOf<PaymentRequest?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    // Asks for a payment request once for each api and identity pair; until it answers, a spinner
    // shows, or the failure text if it fails.
    LaunchedEffect(api, identity) {
        // Wrapped because fetchPaymentRequest takes a reference to the identity rather than the
        // identity itself.
        val currentIdentity = Ref.ObjectRef<DeviceIdentity>().apply { element = identity }
        runCatching { withContext(Dispatchers.IO) { fetchPaymentRequest(api, currentIdentity) } }
            .onSuccess { payment = it }
            .onFailure { failure = it.message ?: "Cererea de plată nu poate fi creată." }
    }
    CenteredPanel {
        Text("Plată necesară", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        val request = payment
        if (request == null) {
            // Spinner only while there is neither a request nor a failure message.
            failure?.let { Text(it, color = Color(0xFFFF7085)) } ?: CircularProgressIndicator()
        } else {
            Text("Scanează codul pentru a plăti", Modifier.padding(vertical = 8.dp), color = Color(0xFF9AA6BD))
            // The QR image is left out when the data URL does not decode; the total and checkout
            // address are still shown.
            decodeDataUrlImage(request.qrDataUrl)?.let {
                // The white background keeps the QR code readable against the dark screen.
                Image(it, "Cod QR pentru plată", Modifier.size(220.dp).background(Color.White).aspectRatio(1f))
            }
            Text("Total: ${request.totalFormatted}", Modifier.padding(top = 12.dp), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            request.expiresAt?.let { Text("Valabil până la: $it", color = Color(0xFF9AA6BD)) }
            Text(request.checkoutEntryUrl, color = Color(0xFF67C9FF), fontSize = 12.sp)
        }
        Row(Modifier.padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onClick = onBack, content = Labels.back)
            Button(onClick = onVerify, content = Labels.verifyPayment)
        }
    }
}

@Composable
private fun MessagesPanel(messages: List<PrimeViewMessage>, onClose: (PrimeViewMessage) -> Unit) {
    val context = LocalContext.current
    // Capped at 180dp and scrollable, so many messages cannot push the current stage off screen.
    Column(Modifier.fillMaxWidth().heightIn(max = 180.dp).background(Color(0xF00C1628)).verticalScroll(rememberScrollState()).padding(12.dp)) {
        messages.forEach { message ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                message.imageUrl?.let { RemoteImage(it, message.title, Modifier.padding(end = 12.dp).size(72.dp)) }
                Column {
                    Text(message.title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    Text(message.body, color = Color(0xFFC8D2E4), fontSize = 14.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        val label = message.buttonLabel
                        val url = message.buttonUrl
                        // The action button appears only when both a label and a URL are set.
                        if (label != null && url != null) Button(onClick = { openUrl(context, url) }) { Text(label) }
                        // Non-dismissible messages have no close button and stay until the
                        // bootstrap reports them as read.
                        if (message.dismissible) TextButton(onClick = { onClose(message) }, content = Labels.closeButtonText)
                    }
                }
            }
        }
    }
}
