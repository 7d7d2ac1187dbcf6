/*
 * Renders a scrollable about page with an app identity card, fixed information sections and a
 * feedback dialog. AboutScreen places a header with a feedback action above a weighted scrolling
 * column built from AboutSection blocks, each of which holds AboutPoint rows. The caller supplies
 * the version text, the logo painter and two callbacks: back goes to Header, and shareFeedback
 * receives the trimmed draft. Tapping the feedback action only flips a saved flag, and the dialog
 * is composed after the page Column, so it is never part of the page layout.
 */
package com.brivarel.xxphotos.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivarel.xxphotos.design.Header
import com.brivarel.xxphotos.design.InsetPanel

@Composable
fun AboutScreen(
    version: String,
    logo: Painter,
    back: () -> Unit,
    shareFeedback: (String) -> Unit,
) {
    // @formatter:off
    var showFeedback by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable keeps the draft and the open flag above it through configuration changes
    // and saved-state restoration, so a half-typed message survives rotation; both start out
    // closed and empty.
    var feedback by rememberSaveable { mutableStateOf("") }
    // @formatter:on
    Column(Modifier.fillMaxSize()) {
        Header("关于", back) {
            // This only sets the flag; the AlertDialog at the end of AboutScreen reacts to it on
            // the next recomposition.
            TextButton(onClick = { showFeedback = true }) {
                Text("反馈")
            }
        }
        HorizontalDivider(thickness = 0.5.dp)
        // weight(1f) gives this column all the height left under the header and divider, so only
        // the body scrolls while the header stays put; verticalScroll comes before padding so the
        // padding scrolls along with the content.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            InsetPanel(Modifier, 13) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 15.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // A null contentDescription makes accessibility services skip the logo, since
                    // the app name beside it already identifies the screen.
                    Image(painter = logo, contentDescription = null, Modifier.size(44.dp))
                    Column {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "X相册",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // A blank version, such as only spaces, hides the label entirely
                            // rather than showing a bare "v"; a version of 1.2 is shown as v1.2.
                            if (version.isNotBlank()) {
                                Text(
                                    "v$version",
                                    Modifier.padding(start = 6.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        Text(
                            "更高效地管理照片和相册",
                            Modifier.padding(top = 2.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // Each section is a heading plus one panel, and the points inside it stack in the
            // panel's column scope.
            AboutSection("核心模块") {
                AboutPoint(
                    title = "基于 Media3 实现媒体播放",
                    description = "视频播放基于 Media3 构建",
                )
                AboutPoint(
                    title = "从地图浏览媒体",
                    description = "集成 OpenStreetMap",
                )
                AboutPoint(title = "时间线浏览", description = "按日期和时间查看照片、视频")
            }
            AboutSection("版本历史") {
                AboutPoint(title = "0.0.1", description = "初始版本")
            }
            AboutSection("开发者") {
                AboutPoint(title = "Sample Dev", description = "创建了这个应用")
            }
        }
    }
    // Dismissing by tapping outside or by pressing cancel only clears the flag and keeps the
    // draft, so reopening the dialog shows the earlier text. Share stays disabled while the draft
    // is blank, so shareFeedback only receives trimmed text that has at least one non-whitespace
    // character.
    if (showFeedback) {
        // @formatter:off
        AlertDialog(
            onDismissRequest = { showFeedback = false },
            title = { Text("反馈") },
            text = {
                OutlinedTextField(
                    value = feedback,
                    onValueChange = { feedback = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("问题与建议") },
                    minLines = 3,
                    maxLines = 6,
                )
            },
            confirmButton = { TextButton({ shareFeedback(feedback.trim()) }, enabled = feedback.isNotBlank()) { Text("分享") } },
            dismissButton = { TextButton({ showFeedback = false }) { Text("取消") } },
        )
        // @formatter:on
    }
}

@Composable
private fun AboutSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            title,
            Modifier.padding(start = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
        )
        InsetPanel(Modifier, 13, content = content)
    }
}

/**
 * A default null description gives a title-only row, which is how every point in AboutScreen that
 * omits the description is drawn.
 */
@Composable
fun AboutPoint(
    // @formatter:off
    title: String,
    description: String? = null,
    // @formatter:on
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text column take the row's remaining width, so long titles and
        // descriptions wrap instead of pushing past the edge; the 3dp gap appears only when a
        // description line is present.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            if (description != null) {
                Text(
                    description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
