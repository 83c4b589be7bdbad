/*
 * Shows timed subtitles for a video, either as text in two identical overlay views placed on the
 * left and right rectangles from GlobalValues, or, in texture mode, as text rendered by
 * CoreTextImageManager and announced through onUpdate. A file picked with the document picker must
 * end in .srt or .ass. It is decoded, normalized, checked for its format and parsed into
 * SubtitleData cues held in datas. The cues are then saved as JSON under the app's files
 * directory, in a file named after the video's vid. resetWithVideoInfo must run before
 * updateWithTime, layoutView or the path getters, because videoInfo is lateinit. After that,
 * updateWithTime is fed the playback time again and again; it reloads the saved JSON when needed
 * and picks the cue that covers the delay-adjusted time.
 */
package com.dordeza.rplayer.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.reflect.TypeToken
import com.dordeza.rplayer.GlobalValues
import com.dordeza.rplayer.R
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.utils.GsonTools
import com.dordeza.rplayer.utils.UserDefault
import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.regex.Pattern
import kotlin.io.use
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.CoreTextImageManager

/**
 * onLoaded and onError report the result of a picked file. onUpdate(true) follows a finished
 * texture render, and onUpdate(false) comes with each hide done by updateWithTime or useTexture.
 */
class SubtitleManager(
    private val activity: AppCompatActivity,
    private val container: RelativeLayout,
    private val onLoaded: () -> Unit,
    private val onError: () -> Unit,
    private val onUpdate: (Boolean) -> Unit
) {

    /**
     * Both views are inflated from the same layout and always get the same text. viewA sits on the
     * left rectangle; viewB takes viewA's size and top and only uses its own left edge.
     */
    private var viewA: RelativeLayout
    private var viewB: RelativeLayout
    private var textViewGroupA: LinearLayout
    private var textViewA_1: TextView
    private var textViewA_2: TextView
    private var textViewB_1: TextView
    private var textViewB_2: TextView

    private lateinit var videoInfo: VideoInfo
    /**
     * Cues in file order. An empty list means not loaded, so updateWithTime tries the saved JSON
     * again on each call while it stays empty.
     */
    private var datas: List<SubtitleData> = emptyList()
    /**
     * The last cue that matched. While the target time stays inside it, no search and no view or
     * texture update happens.
     */
    private var curData: SubtitleData? = null
    /**
     * Call counter used to throttle lookups: only calls 3, 6, 9 and so on search for a cue.
     */
    private var timeCount = 0
    /**
     * Read only inside layoutView's posted block, where it decides whether horizontal padding is
     * applied.
     */
    private var isVR = false
    private var useTexture = false

    /**
     * Used only in texture mode: updateText fills it, getBuffer exposes its pixelBuffer and
     * release frees it.
     */
    val textImageManager = CoreTextImageManager()

    init {
        viewA = LayoutInflater.from(container.context)
            .inflate(R.layout.player_subtitle, container, false) as RelativeLayout
        viewB = LayoutInflater.from(container.context)
            .inflate(R.layout.player_subtitle, container, false) as RelativeLayout

        textViewGroupA = viewA.findViewById(R.id.textViewGroup)
        textViewA_1 = viewA.findViewById(R.id.textView_a)
        textViewA_2 = viewA.findViewById(R.id.textView_b)
        textViewB_1 = viewB.findViewById(R.id.textView_a)
        textViewB_2 = viewB.findViewById(R.id.textView_b)
        container.addView(viewA)
        container.addView(viewB)

        // hideView writes to all four TextViews, so it has to run after they are all assigned.
        hideView()
    }
    //手动加载
    private val filePickerLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only an OK result that carries a Uri is processed; a cancelled pick calls neither
            // onLoaded nor onError. The launcher is registered while the class is being built,
            // because AndroidX requires registration before the activity reaches STARTED.
            result.data?.data?.let { processSubtitleFile(it) }
        }
    }

    /**
     * Clears the cues, the cached cue and the counter, so the next updateWithTime reloads this
     * video's JSON. It then lays the views out again for the current rectangles and user settings.
     */
    fun resetWithVideoInfo(videoInfo: VideoInfo) {
        this.videoInfo = videoInfo
        datas = emptyList()
        curData = null
        timeCount = 0
        textViewA_1.text = ""
        textViewA_2.text = ""
        textViewB_1.text = ""
        textViewB_2.text = ""
        hideView()
        layoutView()
    }

    fun updateWithTime(t: Double) {
        if (!videoInfo.showSubtitle()) {
            hideView()
            onUpdate(false)
            return
        }

        // Loads the file written by processSubtitleFile. If the file is missing or cannot be
        // parsed, datas stays empty and the read is tried again on a later call.
        if (datas.isEmpty()) {
            try {
                val jsonStr = File(getSubtitlePath()).readText()
                val type = object : TypeToken<List<SubtitleData>>() {}.type
                datas = GsonTools.gson.fromJson(jsonStr, type)
                hideView()
            } catch (e: Exception) {
                // 文件不存在或解析失败，保持 datas 为空
            }
        }

        timeCount++
        if (timeCount % 3 == 0 && datas.isNotEmpty()) {
            if (videoInfo.showSubtitle()) {
                // subtitleDelay is in milliseconds: t = 10.0 with a delay of 500 looks up 10.5 s.
                val target = t + videoInfo.subtitleDelay / 1000.0
                // Both bounds are inclusive. Text is set or a render is started only when the cue
                // changes, never while the same cue stays current.
                if (curData == null || !(target >= curData!!.start && target <= curData!!.end)) {
                    curData = null
                    // Linear scan that takes the first covering cue, so when cues overlap, the one
                    // earlier in the list wins.
                    for (data in datas) {
                        if (target >= data.start && target <= data.end) {
                            curData = data
                            break
                        }
                    }
                    if (curData != null) {
                        if (useTexture) {
                            // The two content lines are joined with a newline; content2 is left
                            // out when it is empty.
                            val str = buildString {
                                append(curData!!.content1)
                                if (curData!!.content2.isNotEmpty()) {
                                    append("\n")
                                    append(curData!!.content2)
                                }
                            }
                            if (str.isNotEmpty()) {
                                // The render runs on Dispatchers.IO. onUpdate(true) is called back
                                // on lifecycleScope's main dispatcher once the render returns, and
                                // the job is cancelled with the activity's lifecycle.
                                activity.lifecycleScope.launch {
                                    withContext(Dispatchers.IO) {
                                        textImageManager.updateText(str)
                                    }
                                    onUpdate(true)
                                }
                            }
                        } else {
                            textViewA_1.text = curData!!.content1
                            textViewA_2.text = curData!!.content2
                            textViewB_1.text = curData!!.content1
                            textViewB_2.text = curData!!.content2
                            showView()
                        }
                    } else {
                        // No cue covers the target, for example in a gap between lines: the views
                        // are cleared and the caller is told there is nothing to draw.
                        hideView()
                        onUpdate(false)
                    }
                }
            }
        }
    }

    private fun showView() {
        viewA.visibility = View.VISIBLE
        viewB.visibility = View.VISIBLE
    }

    /**
     * Also empties every text, so a view hidden here carries no text from an earlier cue.
     */
    private fun hideView() {
        textViewA_1.text = ""
        textViewA_2.text = ""
        textViewB_1.text = ""
        textViewB_2.text = ""
        viewA.visibility = View.GONE
        viewB.visibility = View.GONE
    }

    fun setIsVr(v: Boolean) {
        isVR = v
    }

    /**
     * GONE views are skipped during layout and measure as zero, so they are switched to INVISIBLE
     * for the next layout pass. The posted block puts them back afterwards; views that are already
     * VISIBLE keep their state.
     */
    fun layoutView() {
        if (viewA.visibility == View.GONE) {
            viewA.visibility = View.INVISIBLE
        }
        if (viewB.visibility == View.GONE) {
            viewB.visibility = View.INVISIBLE
        }

        val rectLeft = GlobalValues.glEdge_left
        val paramsA = viewA.layoutParams as RelativeLayout.LayoutParams
        // The rectangle's float values are truncated to whole pixels.
        paramsA.width = rectLeft.width.toInt()
        paramsA.height = rectLeft.height.toInt()
        paramsA.leftMargin = rectLeft.left.toInt()
        paramsA.topMargin = rectLeft.top.toInt()
        viewA.layoutParams = paramsA

        val rectRight = GlobalValues.glEdge_right
        val paramsB = viewB.layoutParams as RelativeLayout.LayoutParams
        // viewB copies width, height and top margin from viewA; only its left margin comes from
        // the right rectangle.
        paramsB.width = paramsA.width
        paramsB.height = paramsA.height
        paramsB.leftMargin = rectRight.left.toInt()
        paramsB.topMargin = paramsA.topMargin
        viewB.layoutParams = paramsB

        // subtitleScale -100, 0 and 100 give scales of 0.7, 1.1 and 1.5; at 0 the two lines get
        // 15.4 and 13.2 sp.
        val fontScale = 0.7f + (UserDefault.subtitleScale + 100) / 200f * 0.8f
        textViewA_1.textSize = 14 * fontScale
        textViewA_2.textSize = 12 * fontScale
        textViewB_1.textSize = 14 * fontScale
        textViewB_2.textSize = 12 * fontScale

        // Deferred with post so the widths and heights read below are taken after the new params
        // and text sizes have been requested, not from the earlier layout.
        container.post {
            // 处理上下边距（垂直方向）
            val topPadding = linearMap(
                UserDefault.subtitlePos,
                -100,
                100,
                viewA.height - textViewGroupA.height,
                0
            )

            // topPadding above maps subtitlePos -100 to all the free height, pushing text to the
            // bottom, and 100 to zero. With a 400 px view and a 100 px text group, pos 0 gives
            // 150. In VR mode subtitleDist maps linearly onto ±20% of the view width.
            if (isVR) {
                // 处理左右边距（水平方向）
                val leftPadding = linearMap(
                    UserDefault.subtitleDist,
                    -100,
                    100,
                    -(viewA.width * 0.2).toInt(),
                    (viewA.width * 0.2).toInt()
                )

                // 根据 leftPadding 的正负值做不同处理
                if (leftPadding < 0) {
                    // 负值：viewA 用绝对值作右边距，viewB 用绝对值作左边距
                    viewA.setPadding(0, topPadding, abs(leftPadding), 0)
                    // For example, dist -50 on a 1000 px view gives -100: viewA gets 100 px right
                    // padding and viewB 100 px left padding. The two copies therefore shift in
                    // opposite directions, and a positive value swaps the sides.
                    viewB.setPadding(abs(leftPadding), topPadding, 0, 0)
                } else {
                    // 正值或零：viewA 用绝对值作左边距，viewB 用绝对值作右边距
                    viewA.setPadding(abs(leftPadding), topPadding, 0, 0)
                    viewB.setPadding(0, topPadding, abs(leftPadding), 0)
                }
            } else {
                // 非 VR 模式：只设置上边距
                viewA.setPadding(0, topPadding, 0, 0)
                // Outside VR mode any horizontal padding from an earlier VR layout is reset to
                // zero.
                viewB.setPadding(0, topPadding, 0, 0)
            }

            // Puts back the GONE state set at the top. A view that updateWithTime made VISIBLE in
            // the meantime stays shown.
            if (viewA.visibility == View.INVISIBLE) {
                viewA.visibility = View.GONE
            }
            if (viewB.visibility == View.INVISIBLE) {
                viewB.visibility = View.GONE
            }
        }
    }
    /**
     * Integer math in which the division truncates toward zero. For example, x = 0 over -100..100
     * onto 300..0 gives 100 * -300 / 200 + 300 = 150. inMax must differ from inMin or the division
     * throws.
     */
    fun linearMap(
        x: Int,
        inMin: Int,
        inMax: Int,
        outMin: Int,
        outMax: Int
    ): Int {
        return ((x - inMin) * (outMax - outMin) / (inMax - inMin)) + outMin
    }

    /**
     * Clears the overlay views and the texture state before switching, so neither mode keeps
     * showing text left over from the other.
     */
    fun useTexture(b: Boolean) {
        hideView()
        onUpdate(false)
        useTexture = b
    }

    fun getBuffer(): ByteBuffer {
        return textImageManager.pixelBuffer
    }

    /**
     * Frees only the text image resources; the views stay in the container.
     */
    fun release() {
        textImageManager.releaseTexture()
    }

    //手动加载字幕
    fun openFilePicker() {
        // Any MIME type can be picked; the .srt and .ass filter is applied afterwards by name in
        // processSubtitleFile.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        filePickerLauncher.launch(intent)
    }
   //获取字幕文件
    private fun processSubtitleFile(uri: Uri) {
        try {
            // If the cursor has no first row or no display-name column, neither onLoaded nor
            // onError is called.
            val cursor = activity.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex != -1) {
                        val fileName = it.getString(nameIndex).lowercase()
                        if (fileName.endsWith(".srt", true) || fileName.endsWith(".ass", true)) {
                            // The whole stream is copied into a ByteArrayInputStream so that
                            // readSubtitleContent can reset() to the start between charset
                            // attempts.
                            activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                                val content = readSubtitleContent(inputStream.readBytes().inputStream())
                                if (content != null && content.isNotEmpty()) {
                                    // parseContent replaces datas only when it succeeds; on
                                    // failure the cues that were already loaded stay in place.
                                    if (parseContent(content) && datas.isNotEmpty()) {
                                        val json = GsonTools.object2Json(datas)
                                        val folder = File(getSubtitleFolder())
                                        if (!folder.exists()) {
                                            folder.mkdirs()
                                        }
                                        // Overwrites any earlier JSON for this vid. This is the
                                        // file updateWithTime reloads after the next
                                        // resetWithVideoInfo.
                                        File(getSubtitlePath()).writeText(json)
                                        videoInfo.hasSubtitle = true
                                        videoInfo.showSubtitle = true
                                        videoInfo.save()
                                        onLoaded()
                                    } else {
                                        onError()
                                    }
                                } else {
                                    onError()
                                }
                            } ?: onError()
                        } else {
                            onError()
                        }
                    }
                }
            } ?: onError()
        } catch (e: Exception) {
            onError()
        }
    }

    /**
     * Tries strict UTF-8, then strict GBK, then the platform default charset with replacement. It
     * returns null only if even the lenient read throws.
     */
    private fun readSubtitleContent(inputStream: InputStream): String? {
        return try {
            readStreamWithEncoding(inputStream, Charsets.UTF_8)
        } catch (e: Exception) {
            try {
                inputStream.reset()
                readStreamWithEncoding(inputStream, Charset.forName("GBK"))
            } catch (e: Exception) {
                try {
                    inputStream.reset()
                    readStreamWithEncoding(inputStream, Charset.defaultCharset(), true)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * 使用指定编码读取流
     * Bytes that are not valid in the charset throw, unless lenient replaces them.
     */
    private fun readStreamWithEncoding(inputStream: InputStream, charset: Charset, lenient: Boolean = false): String {
        // With REPORT, malformed bytes make the read throw, which moves readSubtitleContent on to
        // the next charset. The plain reader replaces them instead.
        val reader = BufferedReader(if (lenient) InputStreamReader(inputStream, charset) else InputStreamReader(inputStream, charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)))
        val content = StringBuilder()
        var line: String?
        while (reader.readLine().also { line = it } != null) {
            content.append(line).append("\n")
        }
        return content.toString()
    }
    /**
     * 解析字幕内容
     * @param content 字幕文本内容
     * @return 是否成功解析到字幕数据
     */
    fun parseContent(content: String): Boolean {
        // 预处理：统一换行符、移除BOM、去除首尾空白
        val processedContent = preprocessContent(content)
        // Oversized and blank content both come back as null and are treated the same way.
        if (processedContent == null) {
            println("预处理失败")
            return false
        }

        val format = detectFormat(processedContent)
        if (format == SubtitleFormat.UNKNOWN) {
            println("无法识别的字幕格式")
            return false
        }

        // Only SRT and ASS get this far, since UNKNOWN has already returned false.
        return parseContentWithFormat(processedContent, format)
    }

    /**
     * 根据给定格式解析字幕内容
     * @param content 字幕文本内容
     * @param format 字幕格式
     * @return 是否成功解析到字幕数据
     */
    fun parseContentWithFormat(content: String, format: SubtitleFormat): Boolean {
        return when (format) {
            SubtitleFormat.SRT -> parseSRT(content)
            SubtitleFormat.ASS -> parseASS(content)
            else -> false
        }
    }

    /**
     * 预处理字幕内容
     */
    private fun preprocessContent(content: String): String? {
        // 检查文件大小（10MB限制）
        if (content.length > 10 * 1024 * 1024) {
            // The limit counts decoded UTF-16 chars, 10,485,760 of them, not file bytes.
            println("文件大小超过10MB限制")
            return null
        }

        // 统一换行符
        var result = content.replace("\r\n", "\n").replace("\r", "\n")

        // 移除BOM
        if (result.startsWith("\uFEFF")) {
            // A UTF-8 byte order mark shows up here as the decoded U+FEFF character.
            result = result.substring(1)
        }

        // 去除首尾空白
        result = result.trim()

        return if (result.isEmpty()) null else result
    }

    /**
     * 检测字幕格式
     */
    private fun detectFormat(content: String): SubtitleFormat {
        // Only the first 100 lines, blanks included, are checked. One valid Dialogue line is
        // enough for ASS, even if valid SRT time lines appear as well.
        val lines = content.split("\n")
        var srtScore = 0
        var assScore = 0

        for (i in 0 until minOf(100, lines.size)) {
            val line = lines[i].trim()
            if (line.isEmpty()) continue

            // 检查ASS特征
            if (line.startsWith("Dialogue:")) {
                if (isValidASSLine(line)) {
                    assScore++
                }
            }
            // 检查SRT特征
            else if (line.contains(" --> ")) {
                if (isValidSRTTimeLine(line)) {
                    srtScore++
                }
            }
        }

        return when {
            assScore > 0 -> SubtitleFormat.ASS
            srtScore > 0 -> SubtitleFormat.SRT
            else -> SubtitleFormat.UNKNOWN
        }
    }

    // ========== ASS格式验证 ==========
    /**
     * 验证ASS Dialogue行是否有效
     */
    private fun isValidASSLine(line: String): Boolean {
        if (!line.startsWith("Dialogue:")) return false

        // parts[0] is Layer, so parts[1] and parts[2] hold Start and End.
        val content = line.substring("Dialogue:".length)
        val parts = splitASSFields(content)

        // ASS格式：Dialogue: Layer,Start,End,Style,Name,MarginL,MarginR,MarginV,Effect,Text
        // 至少需要包含开始和结束时间的前3个字段
        if (parts.size < 3) return false

        val startTime = parts[1]
        val endTime = parts[2]

        return isValidASSTime(startTime) && isValidASSTime(endTime)
    }

    /**
     * 分割ASS字段
     */
    private fun splitASSFields(line: String): MutableList<String> {
        // Splits on the first nine commas into nine trimmed fields and keeps the rest, untrimmed
        // and with its commas, as the text. For example "
        // 0,0:00:01.00,0:00:02.50,Default,,0,0,0,,Hi, you" gives a tenth field of "Hi, you".
        val parts = mutableListOf<String>()
        var commaCount = 0
        var lastPos = 0

        for (i in line.indices) {
            if (line[i] == ',') {
                commaCount++
                if (commaCount <= 9) {
                    parts.add(line.substring(lastPos, i).trim())
                    lastPos = i + 1
                }
                if (commaCount == 9) {
                    // 第10个字段（索引9）是文本内容
                    parts.add(line.substring(lastPos))
                    break
                }
            }
        }

        // 如果不足9个逗号，剩余部分作为文本
        if (commaCount < 9 && lastPos < line.length) {
            // With fewer than nine commas the tail becomes one field and the list is padded to ten
            // empty-filled entries. If the line ends right after a comma, nothing is added and
            // fewer than ten parts remain.
            parts.add(line.substring(lastPos))
            // 补齐到10个字段
            while (parts.size < 10) {
                parts.add("")
            }
        }

        return parts
    }

    /**
     * 验证ASS时间格式
     */
    private fun isValidASSTime(time: String): Boolean {
        val cleaned = time.trim()
        return parseASSTime(cleaned) >= 0
    }

    // ========== SRT格式验证 ==========
    /**
     * 验证SRT时间行是否有效
     */
    private fun isValidSRTTimeLine(line: String): Boolean {
        val arrowIndex = line.indexOf(" --> ")
        if (arrowIndex == -1) return false

        val start = line.substring(0, arrowIndex).trim()
        // 5 is the length of " --> ".
        val end = line.substring(arrowIndex + 5).trim()

        return isValidSRTTime(start) && isValidSRTTime(end)
    }

    /**
     * 验证SRT时间格式
     */
    private fun isValidSRTTime(time: String): Boolean {
        val cleaned = time.trim()
        return parseSRTTime(cleaned) >= 0
    }

    // ========== SRT解析 ==========
    /**
     * 解析SRT格式
     */
    private fun parseSRT(content: String): Boolean {
        val result = mutableListOf<SubtitleData>()
        // Cues are split at blank lines; a line holding only whitespace also counts as a
        // separator.
        val paragraphs = content.split(Regex("\n\\s*\n"))

        for (paragraph in paragraphs) {
            if (paragraph.isEmpty()) continue

            val subtitle = parseSRTParagraph(paragraph)
            if (subtitle != null) {
                result.add(subtitle)
            }
        }

        // 验证解析结果
        if (result.isNotEmpty()) {
            datas = result
            return true
        }
        return false
    }

    /**
     * 解析SRT段落
     */
    private fun parseSRTParagraph(paragraph: String): SubtitleData? {
        val lines = paragraph.split("\n")

        // SRT段落至少需要3行：序号、时间行、至少1行文本
        if (lines.size < 3) return null

        // 第二行应该是时间行
        val timeLine = lines[1]
        if (!isValidSRTTimeLine(timeLine)) return null

        val subtitle = SubtitleData()

        // 解析时间
        val arrowIndex = timeLine.indexOf(" --> ")
        val startStr = timeLine.substring(0, arrowIndex).trim()
        val endStr = timeLine.substring(arrowIndex + 5).trim()

        subtitle.start = parseSRTTime(startStr)
        subtitle.end = parseSRTTime(endStr)

        // 验证时间有效性
        if (subtitle.start >= subtitle.end) return null

        // 解析文本内容（从第三行开始）
        val textLines = mutableListOf<String>()
        for (i in 2 until lines.size) {
            val text = lines[i].trim()
            if (text.isNotEmpty()) {
                textLines.add(text)
            }
        }

        if (textLines.isEmpty()) return null

        // The first non-blank text line becomes content1 and the others are joined into content2,
        // each with tags removed. "<i>Hi</i>", "there", "you" gives "Hi" and "there\nyou".
        subtitle.content1 = cleanSRTText(textLines[0])
        if (textLines.size >= 2) {
            var content2 = cleanSRTText(textLines[1])
            for (i in 2 until textLines.size) {
                content2 += "\n" + cleanSRTText(textLines[i])
            }
            subtitle.content2 = content2
        }

        return subtitle
    }

    // ========== ASS解析 ==========
    /**
     * 解析ASS格式
     */
    private fun parseASS(content: String): Boolean {
        val result = mutableListOf<SubtitleData>()
        // Lines are trimmed before checks. Dialogue lines are read only inside [Events]; any other
        // bracketed header ends the section, and a later [Events] header opens it again.
        val lines = content.split("\n")
        var inEventsSection = false

        for (lineStr in lines) {
            val line = lineStr.trim()
            if (line.isEmpty()) continue

            // 检测[Events]部分
            if (line.startsWith("[Events]")) {
                inEventsSection = true
                continue
            }

            if (inEventsSection) {
                // 检测新的section开始
                if (line.startsWith("[") && line.endsWith("]")) {
                    inEventsSection = false
                    continue
                }

                // 解析Dialogue行
                if (line.startsWith("Dialogue:")) {
                    val subtitle = parseASSLine(line)
                    if (subtitle != null) {
                        result.add(subtitle)
                    }
                }
            }
        }

        // 验证解析结果
        if (result.isNotEmpty()) {
            datas = result
            return true
        }
        return false
    }

    /**
     * 解析ASS单行
     */
    private fun parseASSLine(line: String): SubtitleData? {
        if (!isValidASSLine(line)) return null

        val content = line.substring("Dialogue:".length)
        val parts = splitASSFields(content)

        // Padding in splitASSFields lets short lines pass this check with an empty text field.
        if (parts.size < 10) return null

        val subtitle = SubtitleData()
        val startStr = parts[1]
        val endStr = parts[2]

        subtitle.start = parseASSTime(startStr)
        subtitle.end = parseASSTime(endStr)

        // 验证时间有效性
        if (subtitle.start >= subtitle.end) return null

        // 解析文本内容（第10个字段，索引9）
        val textParts = splitASSText(parts[9])
        // If the text holds no lines, content1 keeps whatever value SubtitleData starts with.
        if (textParts.isNotEmpty()) {
            subtitle.content1 = textParts[0]
        }
        if (textParts.size >= 2) {
            var content2 = textParts[1]
            for (i in 2 until textParts.size) {
                content2 += "\n" + textParts[i]
            }
            subtitle.content2 = content2
        }

        return subtitle
    }

    /**
     * 分割ASS文本内容（处理\N换行符）
     */
    private fun splitASSText(text: String): List<String> {
        // Tags are removed and \N breaks turned into newlines first; then each line is trimmed and
        // empty lines are dropped.
        var cleanedText = cleanASSText(text)
        val result = cleanedText.split("\n").map { it.trim() }
        return result.filter { it.isNotEmpty() }
    }

    // ========== 时间解析 ==========
    /**
     * 解析SRT时间字符串为秒
     * 格式：HH:MM:SS,mmm 或 HH:MM:SS.mmm
     * @return 秒数，解析失败返回-1.0
     */
    fun parseSRTTime(timeString: String): Double {
        // "01:02:03,450" gives 3600 + 120 + 3 + 0.45 = 3723.45. Non-numeric hour or minute parts
        // count as 0. Only a colon count other than two, or a minute or second of 60 or more,
        // returns -1.0.
        val parts = timeString.trim().split(":")

        if (parts.size != 3) return -1.0

        // 解析小时
        val hour = parts[0].toIntOrNull() ?: 0

        // 解析分钟
        val minute = parts[1].toIntOrNull() ?: 0

        // 解析秒
        val secondPart = parts[2]
        var second = 0
        var milliseconds = 0.0

        when {
            secondPart.contains(",") -> {
                val secParts = secondPart.split(",")
                if (secParts.size == 2) {
                    second = secParts[0].toIntOrNull() ?: 0
                    milliseconds = parseMilliseconds(secParts[1])
                }
            }
            secondPart.contains(".") -> {
                val secParts = secondPart.split(".")
                if (secParts.size == 2) {
                    second = secParts[0].toIntOrNull() ?: 0
                    milliseconds = parseMilliseconds(secParts[1])
                }
            }
            else -> {
                second = secondPart.toIntOrNull() ?: 0
            }
        }

        // 验证时间范围
        if (minute >= 60 || second >= 60) return -1.0

        return hour * 3600 + minute * 60 + second + milliseconds
    }

    /**
     * 解析ASS时间字符串为秒
     * 格式：HH:MM:SS.cc
     * @return 秒数，解析失败返回-1.0
     */
    fun parseASSTime(timeString: String): Double {
        // Same rules as parseSRTTime, except that '.' is checked first and the fraction is read as
        // hundredths: "0:01:02.25" gives 62.25.
        val parts = timeString.trim().split(":")

        if (parts.size != 3) return -1.0

        // 解析小时
        val hour = parts[0].toIntOrNull() ?: 0

        // 解析分钟
        val minute = parts[1].toIntOrNull() ?: 0

        // 解析秒和厘秒
        val secondPart = parts[2]
        var second = 0
        var centiseconds = 0.0

        when {
            secondPart.contains(".") -> {
                val secParts = secondPart.split(".")
                if (secParts.size == 2) {
                    second = secParts[0].toIntOrNull() ?: 0
                    centiseconds = parseCentiseconds(secParts[1])
                }
            }
            secondPart.contains(",") -> {
                val secParts = secondPart.split(",")
                if (secParts.size == 2) {
                    second = secParts[0].toIntOrNull() ?: 0
                    centiseconds = parseCentiseconds(secParts[1])
                }
            }
            else -> {
                second = secondPart.toIntOrNull() ?: 0
            }
        }

        // 验证时间范围
        if (minute >= 60 || second >= 60) return -1.0

        return hour * 3600 + minute * 60 + second + centiseconds
    }

    /**
     * 解析毫秒字符串
     * 支持1位、2位、3位毫秒格式：0.1, 0.12, 0.123
     */
    private fun parseMilliseconds(msStr: String): Double {
        val cleaned = msStr.trim()
        if (cleaned.isEmpty()) return 0.0

        val numeric = cleaned.toDoubleOrNull() ?: 0.0

        // The digit count sets the scale: "5" gives 0.5, "45" gives 0.45, "450" gives 0.45.
        return when (cleaned.length) {
            1 -> numeric / 10.0   // 1位：1 → 0.1秒
            2 -> numeric / 100.0     // 2位：12 → 0.12秒
            else -> numeric / 1000.0  // 3位：123 → 0.123秒
        }
    }

    /**
     * 解析厘秒字符串
     * 支持1位、2位厘秒格式：0.1, 0.12
     */
    private fun parseCentiseconds(csStr: String): Double {
        val cleaned = csStr.trim()
        if (cleaned.isEmpty()) return 0.0

        val numeric = cleaned.toDoubleOrNull() ?: 0.0

        // "5" gives 0.5 and "25" gives 0.25 seconds.
        return if (cleaned.length == 1) {
            numeric / 10.0   // 1位：1 → 0.1秒
        } else {
            numeric / 100.0  // 2位及以上：12 → 0.12秒
        }
    }

    /**
     * 清理SRT文本（移除格式标签）
     * 支持 {标签} 和 <标签> 两种格式
     * @param text 原始文本
     * @return 清理后的文本
     */
    private fun cleanSRTText(text: String): String {
        if (text.isEmpty()) return ""

        // 移除 {标签} 和 <标签>
        val pattern = Pattern.compile("\\{[^}]*\\}|<[^>]*>")
        // Removes both {...} and <...> blocks, so "<i>Hi</i>" becomes "Hi".
        val matcher = pattern.matcher(text)
        val result = matcher.replaceAll("")

        return result.trim()
    }

    /**
     * 清理ASS文本（移除格式标签）
     * 支持 {标签} 格式，并将 \N 转换为换行符
     * @param text 原始文本
     * @return 清理后的文本
     */
    private fun cleanASSText(text: String): String {
        if (text.isEmpty()) return ""

        // 移除 {标签}
        val pattern = Pattern.compile("\\{[^}]*\\}")
        // Removes override blocks such as "{\an8}" before turning the literal two-character \N
        // into a newline. Other escapes, such as lowercase \n, are left as they are.
        val matcher = pattern.matcher(text)
        var result = matcher.replaceAll("")

        // 将 \N 转换为换行符
        result = result.replace("\\N", "\n")

        return result.trim()
    }
    fun getSubtitlePath(): String {
        // Needs videoInfo, so it only works after resetWithVideoInfo.
        return "${getSubtitleFolder()}/${videoInfo.vid}.json"
    }

    fun getSubtitleFolder(): String {
        return "${activity.filesDir.absolutePath}/subtitle"
    }
}
