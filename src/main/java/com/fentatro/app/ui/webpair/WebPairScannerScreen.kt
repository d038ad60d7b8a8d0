/*
 * Shows a full-screen QR scanner that reads a pairing code from the back camera and hands it to
 * the caller once. The screen tracks camera permission, requests it on first show and re-checks it
 * on each resume, and shows either the scanner or a settings prompt. CameraScanner binds a CameraX
 * preview and analysis pair to the lifecycle owner, and analyzeQr feeds frames to an ML Kit QR
 * scanner one at a time. Atomic flags shared between the main thread and the analysis thread make
 * sure a code is reported at most once and that no callback runs after disposal.
 */
package com.fentatro.app.ui.webpair

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.fentatro.app.R
import com.fentatro.app.ui.components.CanonicalBackButton
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.LocalErmColors
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

@Composable
fun WebPairScannerScreen(
    onBack: () -> Unit,
    onCodeCaptured: (String) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Seeded synchronously from the current grant, so a user who already allowed the camera sees
    // the scanner on the first frame and no request is made.
    var hasCameraPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { isGranted ->
        hasCameraPermission = isGranted
    }
    // Keyed on Unit, so the system prompt is requested at most once per entry into the
    // composition; later changes arrive through the launcher callback or the resume observer.
    LaunchedEffect(Unit) {
        if (!hasCameraPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    // Re-check the camera permission on every resume; returning from the app
    // settings screen delivers no permission result.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is removed on dispose or when the context or owner changes, so an old lifecycle
    // never keeps writing into this state.
    DisposableEffect(context, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasCameraPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LocalErmColors.current.bg)
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            CanonicalBackButton(onClick = onBack)
            Text(
                text = "Сосканируй QR с web.pairing.example",
                modifier = Modifier.weight(1f),
                color = LocalErmColors.current.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            TextButton(onClick = onBack, content = lambda51775121)
        }
        // Reading this state here means a grant noticed on resume swaps CameraDenied for
        // CameraScanner without any other call.
        if (hasCameraPermission) {
            CameraScanner(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(18.dp)),
                onInvalidQr = {
                    Toast.makeText(
                        context,
                        "Не похоже на QR Ермолая, попробуй ещё раз",
                        Toast.LENGTH_SHORT,
                    ).show()
                },
                onPairCode = { code ->
                    val tone = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull()
                    tone?.startTone(ToneGenerator.TONE_PROP_ACK, 150)
                    tone?.let { view.postDelayed({ it.release() }, 250) }
                    view.performHapticFeedback(
                        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.VIRTUAL_KEY,
                    )
                    onCodeCaptured(code)
                },
            )
        } else {
            CameraDenied(
                modifier = Modifier.weight(1f),
                onOpenSettings = { openAppSettings(context) },
            )
        }
        Text(
            text = "Открой https://web.pairing.example на компьютере, выбери \"Войти через приложение\" — покажется QR",
            color = LocalErmColors.current.inkSoft,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
        )
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Shown when the camera permission is missing; the button opens the app's details page, and the
 * resume observer in WebPairScannerScreen picks up the new grant when the user returns.
 */
@Composable
private fun CameraDenied(
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = "Камера запрещена. Включи в Настройки → Ермолай → Разрешения → Камера",
            color = LocalErmColors.current.ink,
            fontSize = 16.sp,
            lineHeight = 22.sp,
        )
        Spacer(Modifier.height(18.dp))
        Button(
            onClick = onOpenSettings,
            colors = ButtonDefaults.buttonColors(
                containerColor = LocalErmColors.current.primary,
                contentColor = LocalErmColors.current.onPrimary,
            ),
        ) { Text(stringResource(R.string.open_settings)) }
    }
}

private val WebPairQrPattern = Regex("""ermolai://pair\?code=([A-HJ-NP-Z2-9]{8})""")

/**
 * Runs on the camera executor for each frame. At most one ML Kit request is in flight at a time,
 * and every ImageProxy is closed exactly once, either at the gate or when the request completes.
 */
private fun analyzeQr(
    imageProxy: ImageProxy,
    scanner: BarcodeScanner,
    completed: AtomicBoolean,
    processing: AtomicBoolean,
    onInvalidQr: () -> Unit,
    onPairCode: (String) -> Unit,
) {
    val mediaImage = imageProxy.image
    // Frames are dropped when there is no image, a code was already captured, or another frame is
    // still being processed. Closing the frame lets CameraX deliver the next one, because with
    // KEEP_ONLY_LATEST no new frame arrives while this one is held.
    if (mediaImage == null || completed.get() || !processing.compareAndSet(false, true)) {
        imageProxy.close()
        return
    }
    scanner.process(InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees))
        .addOnSuccessListener { barcodes ->
            val value = barcodes.firstNotNullOfOrNull { it.rawValue }
            if (!value.isNullOrBlank()) {
                val code = WebPairQrPattern.matchEntire(value)?.groupValues?.getOrNull(1)
                // compareAndSet lets just one matching frame win, so onPairCode fires once even if
                // two results arrive; once completed is set, every later frame is closed at the
                // gate.
                if (code != null && completed.compareAndSet(false, true)) {
                    onPairCode(code)
                } else if (code == null && !completed.get()) {
                    onInvalidQr()
                }
            }
        }
        .addOnCompleteListener {
            processing.set(false)
            imageProxy.close()
        }
}

/**
 * Opens the system details page for this package, built from a "package" URI with the app's
 * package name.
 */
private fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ),
    )
}

/**
 * Every remembered object is keyed on lifecycleOwner, so a new owner gets a fresh executor,
 * scanner and flags. The camera-binding callbacks read callbacks through rememberUpdatedState, so
 * they always call the latest lambdas passed in even though they were captured when the camera was
 * bound.
 */
@Composable
private fun CameraScanner(
    modifier: Modifier = Modifier,
    onInvalidQr: () -> Unit,
    onPairCode: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val cameraExecutor = remember(lifecycleOwner) { Executors.newSingleThreadExecutor() }
    val scanner = remember(lifecycleOwner) {
        // ML Kit is initialised with the application context before the client is created; its
        // init provider has usually done so already, and MlKit.initialize refuses a second start.
        MlKitContext.initializeIfNeeded(context.applicationContext)
        BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build(),
        )
    }
    // completed is set once a code is accepted, processing marks a frame in flight, and disposed
    // stops every posted callback after teardown.
    val completed = remember(lifecycleOwner) { AtomicBoolean(false) }
    val processing = remember(lifecycleOwner) { AtomicBoolean(false) }
    val disposed = remember(lifecycleOwner) { AtomicBoolean(false) }
    val providerRef = remember(lifecycleOwner) { AtomicReference<ProcessCameraProvider?>(null) }
    // Starts at 0, so the first invalid QR is always reported.
    val lastInvalidAt = remember(lifecycleOwner) { AtomicLong(0) }
    val currentOnInvalidQr by rememberUpdatedState(onInvalidQr)
    val currentOnPairCode by rememberUpdatedState(onPairCode)

    var retryToken by remember(lifecycleOwner) { mutableIntStateOf(0) }
    var cameraUnavailable by remember(lifecycleOwner) { mutableStateOf(false) }

    // disposed is set first, so listener and post callbacks that were already queued see it and do
    // nothing. Each teardown step is wrapped so one failure does not skip the next.
    DisposableEffect(lifecycleOwner, scanner) {
        onDispose {
            disposed.set(true)
            runCatching { providerRef.getAndSet(null)?.unbindAll() }
            runCatching { scanner.close() }
            cameraExecutor.shutdown()
        }
    }

    Box(
        modifier = modifier.background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // Raising retryToken discards the old AndroidView and runs the factory again, which builds
        // a new PreviewView and repeats the whole binding.
        key(lifecycleOwner, retryToken) {
            val previewFactory = { ctx: Context ->
                val previewView = PreviewView(ctx).apply {
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                    // Render the preview through a TextureView.
                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                }
                val providerFuture = ProcessCameraProvider.getInstance(context)
                providerFuture.addListener(
                    {
                        // Skip binding once the scanner has been disposed.
                        if (disposed.get()) return@addListener
                        // Any failure, including a missing back camera, goes to the catch block
                        // and shows the "camera unavailable" overlay.
                        try {
                            val cameraProvider = providerFuture.get()
                            if (!cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                                throw IllegalStateException("Back camera is unavailable")
                            }
                            // Stored before binding so that both disposal and the catch block can
                            // unbind this provider.
                            providerRef.set(cameraProvider)

                            val preview = Preview.Builder()
                                .build()
                                .also { it.setSurfaceProvider(previewView.surfaceProvider) }

                            val analysis = ImageAnalysis.Builder()
                                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                                .build()
                            analysis.setAnalyzer(cameraExecutor) { imageProxy ->
                                analyzeQr(
                                    imageProxy = imageProxy,
                                    scanner = scanner,
                                    completed = completed,
                                    processing = processing,
                                    onInvalidQr = {
                                        val now = System.currentTimeMillis()
                                        val last = lastInvalidAt.get()
                                        if (now - last > 1_800 && lastInvalidAt.compareAndSet(last, now) && !disposed.get()) {
                                            // The post moves the callback onto the view's UI
                                            // thread. disposed is checked again inside because
                                            // teardown can happen between posting and running.
                                            previewView.post {
                                                if (!disposed.get()) currentOnInvalidQr()
                                            }
                                        }
                                    },
                                    onPairCode = { code ->
                                        if (!disposed.get()) previewView.post {
                                            if (!disposed.get()) currentOnPairCode(code)
                                        }
                                    },
                                )
                            }

                            // Clears use cases left over from an earlier bind, such as one made
                            // before a retry, so the new preview and analysis pair is the only one
                            // bound.
                            cameraProvider.unbindAll()
                            cameraProvider.bindToLifecycle(
                                lifecycleOwner,
                                CameraSelector.DEFAULT_BACK_CAMERA,
                                preview,
                                analysis,
                            )
                            // Clears the overlay after a successful bind that follows an earlier
                            // failure.
                            cameraUnavailable = false
                        } catch (throwable: Throwable) {
                            // Drops the stored provider so that disposal does not unbind it a
                            // second time.
                            providerRef.getAndSet(null)?.unbindAll()
                            if (!disposed.get()) {
                                previewView.post {
                                    if (!disposed.get()) cameraUnavailable = true
                                }
                            }
                        }
                    },
                    ContextCompat.getMainExecutor(context),
                )
                previewView
            }
            AndroidView(
                factory = previewFactory,
                modifier = Modifier.fillMaxSize(),
            )
        }
        if (cameraUnavailable) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(LocalErmColors.current.bg.copy(alpha = 0.92f), RoundedCornerShape(16.dp))
                    .padding(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = "Камера недоступна",
                    color = LocalErmColors.current.ink,
                    fontWeight = FontWeight.SemiBold,
                )
                // Hides the overlay and bumps retryToken, which rebuilds the preview and tries the
                // bind again.
                Button(
                    onClick = {
                        cameraUnavailable = false
                        retryToken += 1
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = LocalErmColors.current.primary,
                        contentColor = LocalErmColors.current.onPrimary,
                    ),
                ) { Text(stringResource(R.string.web_pair_camera_retry)) }
            }
        }
        // Only a visual frame; analysis still scans the whole camera image, not just this square.
        Box(
            modifier = Modifier
                .size(230.dp)
                .border(BorderStroke(3.dp, LocalErmColors.current.accent), RoundedCornerShape(16.dp)),
        )
        Text(
            text = "Наведи камеру на QR",
            color = LocalErmColors.current.inkMute,
            fontSize = 13.sp,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 18.dp)
                .background(LocalErmColors.current.bg.copy(alpha = 0.72f), RoundedCornerShape(999.dp))
                .padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}
