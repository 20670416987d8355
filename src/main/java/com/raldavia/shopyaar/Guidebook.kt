/*
 * Renders a paged help screen with a header holding a back control, a row of dots marking the
 * current page, a card listing the numbered lines of the selected page, and previous/next buttons
 * that step through a fixed list of pages. Two pieces of local state drive it. The current page
 * index selects an entry from GuidebookPages, and a toggle reveals extra lines only on the second
 * page. Leaving the screen is handed to the caller through onBack, which is reached from the
 * header control and from the final button on the last page.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both state values are held with remember, so they live only in this composition and return to
 * the first page, collapsed, when the screen leaves composition and comes back.
 */
@Composable
fun GuidebookScreen(onBack: () -> Unit) {
    // page stays within 0 until GuidebookPages.size - 1 because the decrement button appears only
    // when page > 0 and the increment only when page < size - 1. The indexing below depends on
    // that range.
    var page by remember { mutableStateOf(0) }
    // The toggle is never cleared when the page changes. If the extra lines are opened on page
    // index 1, the user moves forward, then comes back, they are still open.
    var page2More by remember { mutableStateOf(false) }
    
    // This is re-read on every recomposition, so changing page swaps both the title and the lines
    // in the card.
    val current = GuidebookPages[page]
    
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp, 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // clip comes before background so the fill follows the pill outline, and clickable
            // comes before padding so the whole padded pill takes taps.
            Box(
                modifier = Modifier
                    .clip(pillShape)
                    .background(iconTile)
                    .clickable { onBack() }
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Text("برگشت", color = primaryStart, fontWeight = FontWeight.Bold, fontFamily = vazir)
            }
            Spacer(Modifier.width(12.dp))
            // The weight gives the title the remaining row width, so a long title is cut to one
            // line with an ellipsis instead of pushing the back pill aside.
            Box(Modifier.weight(1f)) {
                Text("کتابچهٔ راهنما", style = MaterialTheme.typography.headlineLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }

        Spacer(Modifier.height(16.dp))

        // Page Dots
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // There is one dot per page, and the current dot is larger and uses a different
            // colour. With three pages and page = 1, the row reads 8, 10, 8 dp.
            GuidebookPages.forEachIndexed { index, _ ->
                Box(
                    modifier = Modifier
                        .size(if (index == page) 10.dp else 8.dp)
                        .clip(CircleShape)
                        .background(if (index == page) primary else borderBlue)
                )
                // Spacers are placed only between dots, so three dots get two gaps and the row
                // stays centred.
                if (index < GuidebookPages.size - 1) Spacer(Modifier.width(8.dp))
            }
        }

        Spacer(Modifier.height(20.dp))

        // Content Card
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text(current.title, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            // Numbering starts at one. The first line gets index + 1 = 1, passed through fa,
            // before its text.
            current.lines.forEachIndexed { index, line ->
                Text("${fa(index + 1)}. $line", style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 28.sp))
                Spacer(Modifier.height(16.dp))
            }
            
            // The expand control is tied to index 1, the second entry of GuidebookPages, so
            // reordering that list moves these extra lines to a different topic.
            if (page == 1) {
                Text(
                    text = if (page2More) "بیشتر ‹" else "بیشتر ›",
                    color = primaryStart,
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                    fontFamily = vazir,
                    modifier = Modifier.clickable { page2More = !page2More }
                )
                if (page2More) {
                    Spacer(Modifier.height(16.dp))
                    // These extra lines are shown without numbers, unlike the page lines above
                    // them.
                    GuidebookPage2More.forEach { line ->
                        Text(line, style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 28.sp))
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        // Navigation Buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // When the previous button is hidden, a weighted Spacer takes its place. This keeps
            // the next button at half the row width instead of stretching it across the row.
            if (page > 0) {
                Box(Modifier.weight(1f)) {
                    SecondaryPill("قبلی") { page-- }
                }
            } else {
                Spacer(Modifier.weight(1f))
            }

            // On the last page the forward button is replaced by one that calls onBack, so
            // finishing the guide exits the same way as the header control.
            if (page < GuidebookPages.size - 1) {
                Box(Modifier.weight(1f)) {
                    PrimaryButton("بعدی") { page++ }
                }
            } else {
                Box(Modifier.weight(1f)) {
                    PrimaryButton("تمام شد") { onBack() }
                }
            }
        }
    }
}

/**
 * List order is the navigation order, and the dot count and button bounds all come from this
 * list's size.
 */
private val GuidebookPages = listOf(
    GuidebookPage(
        "۱. شروع",
        listOf(
            "ثبت‌نام کن (نام دکان، شماره، ایمیل gmail، رمز ۶ حرفی) یا با شماره و رمز وارد شو.",
            "واتس‌اپ را وصل کن: واتس‌اپ ← سه‌نقطه ← «دستگاه‌های وصل‌شده» ← «وصل کردن دستگاه»، دوربین را به مربع بگیر؛ یا «با کود» را بزن و کود را در واتس‌اپ بنویس.",
            "شماره و چت‌ها در گوشی‌ات می‌مانند؛ هر ۱۴ روز یک بار واتس‌اپ را باز کن تا وصل بماند.",
            "ربات را روشن کن: در «خانه» دکمهٔ روشن/خاموش را بزن.",
            "اگر بات جواب نمی‌دهد: واتس‌اپ وصل نیست، بات خاموش است، یا اشتراک فعال نشده."
        )
    ),
    GuidebookPage(
        "۲. تنظیمات و قوانین",
        listOf(
            "پیام خوش‌آمد: اگر مشتری فقط سلام کند این پیام می‌آید؛ اگر دربارهٔ جنس بپرسد، اول معلومات جنس می‌آید.",
            "ساعت کاری و تخفیف: ساعت جواب بات و فیصدی‌های تخفیف خودت را بگذار.",
            "جنس‌ها و موجودی: نام، قیمت و تعداد هر جنس را بنویس؛ قیمت را از «تنظیمات» تغییر بده.",
            "قوانین: در «تنظیمات» → «قوانین» لحن و رفتار بات را بگو؛ قیمت و قوانین اصلی عوض نمی‌شوند.",
            "راه‌اندازی را هر وقت خواستی از «تنظیمات» → «راه‌اندازی دوباره» کامل کن."
        )
    ),
    GuidebookPage(
        "۳. کار روزانه و اشتراک",
        listOf(
            "سفارش‌ها: روی هر سفارش بزن تا جنس‌ها را ببینی؛ وضعیت را با «تایید»، «پیک راه افتاد» و «پول رسید» عوض کن.",
            "گفتگوها: پیام‌های مشتری‌ها این‌جا هستند؛ پیام صوتی را با دکمهٔ پخش گوش کن.",
            "تحلیل: مشتری‌های بی‌جواب، تازه و برگشتی، و ساعت‌های شلوغ را می‌بینی.",
            "قیمت‌ها در صفحهٔ اشتراک؛ پیش‌پرداخت و بسته در همان صفحه است.",
            "پرداخت دستی است: درخواست را ثبت کن، در واتس‌اپ رسید را بفرست؛ بعد از تایید فعال می‌شود. با اشتراک فعال، مال‌یار برنز رایگان است."
        )
    )
)

/**
 * These lines appear only after expanding on the page at index 1, beneath that page's numbered
 * lines.
 */
private val GuidebookPage2More = listOf(
    "شخصی‌سازی: نام بات، لحن، زبان پاسخ (دری/پشتو)، وایس، شیوهٔ پیگیری، تحلیل و خلاصهٔ روزانه.",
    "وایس: از «شخصی‌سازی» وایس را روشن کن و حالت پاسخ را «وایس» یا «هر دو» بگذار؛ برای پاسخ پشتو، زبان را «پشتو» بگذار.",
    "شیوهٔ پیگیری: مودبانه، یادآوری کوتاه، پیشنهاد تخفیف یا خاموش.",
    "جنس‌ها: کدام جنس را بات بفروشد و کدام را نه — در دکانت ذخیره می‌شود."
)
