/*
 * Animates a falling-character background by drawing into an offscreen ARGB bitmap through an
 * Android Canvas, then copying that bitmap onto a Compose Canvas on each frame. A lifecycle
 * observer toggles an active flag, a coroutine loop bumps a tick counter while that flag is true,
 * and reading the tick in the draw block makes each bump trigger a redraw. Bitmap, native canvas,
 * column positions and last size are kept in remembered state and shared across frames, so the
 * trails accumulate on the same bitmap.
 */
package com.talrario.android.ui.component

import android.graphics.Bitmap
import android.graphics.Canvas as NativeCanvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Фоновый Matrix-дождь.
 * Движок: Android Canvas на Bitmap, затем Bitmap выводится на Compose Canvas.
 * Адаптивный FPS, оптимизация для низкого density.
 */
private const val CHARS = "01АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ"
private const val FONT_SIZE = 14f

/**
 * Evaluated once, when this file's top-level values are first initialised; for example, on API 27
 * it becomes 50 ms.
 */
val FPS_DELAY = computeFpsDelay(Build.VERSION.SDK_INT)

@Composable
fun MatrixRainCanvas(
    modifier: Modifier = Modifier,
    holder: MatrixBitmapHolder? = null
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val isActive = remember { mutableStateOf(true) }
    
    // Оптимизация для низкого density (< 1.0)
    val density = LocalDensity.current.density
    val shouldReduceColumns = density < 1f

    DisposableEffect(lifecycle) {
        // Pause or stop sets the flag false and any other event sets it true, so resuming restarts
        // the animation.
        val observer = LifecycleEventObserver { _, event ->
            isActive.value = event != Lifecycle.Event.ON_STOP && event != Lifecycle.Event.ON_PAUSE
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    val tick = remember { mutableIntStateOf(0) }
    val bitmap = remember { mutableStateOf<Bitmap?>(null) }
    val canvasRef = remember { mutableStateOf<NativeCanvas?>(null) }
    val drops = remember { mutableStateOf(FloatArray(0)) }
    val screenW = remember { mutableIntStateOf(0) }
    val screenH = remember { mutableIntStateOf(0) }
    val textPaint = remember {
        Paint().apply {
            color = Color.parseColor("#00D97E")
            textSize = FONT_SIZE * 1.5f
            typeface = Typeface.MONOSPACE
            isAntiAlias = false
        }
    }
    val fadePaint = remember {
        Paint().apply {
            color = Color.argb(13, 15, 20, 25) // #0F1419 ~5% opacity
            style = Paint.Style.FILL
        }
    }
    val bgArgb = Color.rgb(15, 20, 25)

    // Keyed on the flag, so the loop is cancelled when the flag turns false and a new loop starts
    // when it turns true again.
    LaunchedEffect(isActive.value) {
        while (isActive.value) {
            delay(FPS_DELAY)
            tick.intValue++
        }
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width.toInt()
        val h = size.height.toInt()
        if (w <= 0 || h <= 0) return@Canvas
        if (!isActive.value) return@Canvas

        // Чтение tick подписывает отрисовку на каждый кадр
        tick.intValue

        val textSize = textPaint.textSize
        // The bitmap, drop array and stored size are rebuilt together on the first draw or any
        // resize, so the drop count always matches the current width.
        val needRecreate = w != screenW.intValue || h != screenH.intValue || bitmap.value == null
        if (needRecreate) {
            bitmap.value?.recycle()
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val cvs = NativeCanvas(bmp)
            cvs.drawColor(bgArgb)
            bitmap.value = bmp
            canvasRef.value = cvs
            // Example: width 1080 with a text size of 21 (14 × 1.5) gives 1080 / 21 = 51 after
            // truncation, plus 1, so 52 columns.
            val cols = (w / textSize).toInt() + 1
            // Starting rows are spread from −100 to 0, so columns enter at staggered times and
            // stay undrawn while they are above the top.
            drops.value = FloatArray(cols) { Random.nextFloat() * -100f }
            screenW.intValue = w
            screenH.intValue = h
        }

        val bmp = bitmap.value ?: return@Canvas
        val cvs = canvasRef.value ?: return@Canvas
        val d = drops.value

        // This nearly transparent background fill partly covers the previous frames, so older
        // glyphs dim over several frames and leave trails.
        cvs.drawRect(0f, 0f, w.toFloat(), h.toFloat(), fadePaint)

        // На низкой density рисуем менее плотный дождь (каждая вторая колонна)
        val rainStep = if (shouldReduceColumns) 2 else 1
        d.forEachIndexed { i, drop ->
            if (rainStep > 1 && i % rainStep != 0) return@forEachIndexed
            val char = CHARS[Random.nextInt(CHARS.length)]
            val x = i * textSize
            val y = drop * textSize
            if (y in 0f..(h + textSize)) {
                cvs.drawText(char.toString(), x, y, textPaint)
            }
            // Each drawn column moves down one row per frame; once it is below the bottom, it has
            // about a 2.5% chance per frame of restarting at row 0.
            d[i]++
            if (d[i] * textSize > h && Random.nextFloat() > 0.975f) d[i] = 0f
        }

        drawContext.canvas.nativeCanvas.drawBitmap(bmp, 0f, 0f, null)

        // The holder is handed the same bitmap instance on every frame until a resize replaces it.
        holder?.setBitmap(bmp)
    }
}

// Адаптивный FPS: API 24-25: ~15 FPS, API 26-27: ~20 FPS, API 28+: ~25 FPS
fun computeFpsDelay(apiLevel: Int): Long = when {
    // Lower API levels get longer delays: 66 ms gives about 15 FPS, 50 ms about 20 FPS and 40 ms
    // about 25 FPS.
    apiLevel < 26 -> 66L
    apiLevel < 28 -> 50L
    else -> 40L
}

/**
 * Uses the same threshold that the composable computes inline from the current density.
 */
fun shouldReduceColumns(density: Float): Boolean = density < 1f
