/*
 * Renders a profile editing screen fed by a Hilt-provided view model's LiveData, and sends edits
 * back through its load, save and changeAvatar calls. The first profile that arrives is copied
 * into local Compose state for the name and signature fields, and from then on those fields own
 * the text. The system photo picker hands its Uri straight to changeAvatar, and uploading state
 * blocks repeat picks. Messages and save confirmations arrive as streams collected in effects, and
 * a confirmation shows a toast, waits, then calls onBack.
 */
package com.evvivio.android.ui.pages.profile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbBtnVariant
import com.evvivio.android.ui.design.HbAppBar
import com.evvivio.android.ui.design.HbAvatar
import com.evvivio.android.ui.design.HbField
import com.evvivio.android.ui.design.HbIconBtn
import com.evvivio.android.ui.design.HbSectionHead
import com.evvivio.android.ui.design.HbStateView
import com.evvivio.android.ui.design.HbToastHost
import com.evvivio.android.ui.design.rememberHbToast
import com.evvivio.android.util.resolveImageUrl
import kotlinx.coroutines.delay

/**
 * 编辑资料
 *
 * - 读当前 user 预填 + 头像
 * - 头像：系统相册选图 → changeAvatar
 * - 昵称必填（≤50）、签名选填（≤255）
 * - 保存成功后提示「已保存」，稍等后返回
 */

private val AVATAR_SIZE = 64.dp

/**
 * Both caps are applied with take() on every edit, so pasted text longer than the cap is cut off
 * rather than rejected; take counts UTF-16 chars, so an emoji uses two.
 */
private const val USERNAME_MAX = 50
private const val SIGNATURE_MAX = 255
/**
 * The 1200 ms pause between the saved toast and onBack gives the toast time to be seen before the
 * page goes away.
 */
private const val SAVED_TOAST_MS = 1200L

@Composable
fun HbEditProfilePage(
  onBack: () -> Unit,
  viewModel: HbEditProfileViewModel = hiltViewModel(),
) {
  val toast = rememberHbToast()

  // Without an initial value profile stays null until the LiveData first emits; the three flags
  // default to false.
  val profile by viewModel.profile.observeAsState()
  val loading by viewModel.loading.observeAsState(false)
  val saving by viewModel.saving.observeAsState(false)
  val uploading by viewModel.uploading.observeAsState(false)

  // Form state lives in remember, so it survives recomposition while the view model keeps only the
  // loaded profile.
  var username by remember { mutableStateOf("") }
  var signature by remember { mutableStateOf("") }
  var usernameErr by remember { mutableStateOf<String?>(null) }
  // This flag lets only the first non-null profile seed the fields, so later profile emissions
  // never overwrite what the user has typed.
  var prefilled by remember { mutableStateOf(false) }

  val avatarPicker = rememberLauncherForActivityResult(
    ActivityResultContracts.PickVisualMedia()
  ) { uri: Uri? ->
    if (uri != null) viewModel.changeAvatar(uri)
  }

  // profile 到达后预填一次（不覆盖用户已输入的内容）
  LaunchedEffect(profile) {
    // Because profile is the effect key, the block reruns on each new profile, and a null one
    // leaves the fields untouched.
    val p = profile ?: return@LaunchedEffect
    if (!prefilled) {
      username = p.username
      // A null signature becomes an empty string so the field always has text to show.
      signature = p.signature ?: ""
      prefilled = true
    }
  }

  // Keyed on Unit, each collector starts once when the page enters composition and is not
  // restarted by recomposition.
  LaunchedEffect(Unit) { viewModel.message.collect { msg -> toast.show(msg) } }
  LaunchedEffect(Unit) {
    viewModel.saved.collect {
      toast.show("已保存")
      // The delay suspends the collector, so a second saved event during the wait is handled only
      // after onBack has run.
      delay(SAVED_TOAST_MS)
      onBack()
    }
  }

  Box(modifier = Modifier.fillMaxSize().background(Hb.colors.paper)) {
    Column(
      modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
    ) {
      HbAppBar(
        divider = true,
        leading = { HbIconBtn(icon = Icons.Default.ArrowBack, contentDescription = "返回", onClick = { onBack() }) },
        title = { Text("编辑资料") },
      )

      // Loading is checked first, so a stale profile is hidden during a reload, and a null profile
      // after loading shows the retry state.
      when {
        loading -> HbStateView(
          title = "读取中…",
          desc = "正在从服务端取你的资料",
        )
        profile == null -> HbStateView(
          title = "资料没拉到",
          desc = "请检查网络后重试",
          action = {
            HbBtn("重新加载", onClick = { viewModel.load() }, variant = HbBtnVariant.Line)
          },
        )
        else -> Column {
          /* —— 01 资料 —— */
          HbSectionHead(num = "01", title = "资料")

          Column(modifier = Modifier.padding(horizontal = 20.dp)) {
            // 头像
            Row(verticalAlignment = Alignment.CenterVertically) {
              AvatarPreview(
                url = resolveImageUrl(profile?.avatarUrl),
                char = profile?.username?.firstOrNull()?.toString() ?: "·",
                uploading = uploading,
                onClick = {
                  if (!uploading) {
                    // The avatar tap checks uploading itself because the clickable box has no
                    // enabled flag, unlike the button beside it.
                    avatarPicker.launch(
                      PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                  }
                },
              )
              Spacer(Modifier.width(16.dp))
              Column(modifier = Modifier.weight(1f)) {
                Text("头像", color = Hb.colors.ink, style = Hb.type.rowItemName)
                Spacer(Modifier.height(3.dp))
                Text("自动居中裁成方形", color = Hb.colors.ink3, style = Hb.type.rowItemDesc)
              }
              Spacer(Modifier.width(10.dp))
              // While uploading, the button is disabled and its label switches, matching the
              // overlay on the avatar.
              HbBtn(
                if (uploading) "上传中…" else "更换",
                onClick = {
                  avatarPicker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                  )
                },
                enabled = !uploading,
                variant = HbBtnVariant.LineSm,
              )
            }

            Spacer(Modifier.height(22.dp))
            HbField(
              value = username,
              onValueChange = {
                username = it.take(USERNAME_MAX)
                usernameErr = null
              },
              label = "昵称",
              placeholder = "你在 Evvivio 里的名字",
              error = usernameErr,
              hint = "最多 50 个字",
              enabled = !saving,
            )

            Spacer(Modifier.height(22.dp))
            HbField(
              value = signature,
              onValueChange = { signature = it.take(SIGNATURE_MAX) },
              label = "个性签名",
              placeholder = "一句话介绍自己",
              hint = "最多 255 个字，可以留空",
              enabled = !saving,
              minLines = 3,
            )

            Spacer(Modifier.height(26.dp))
            HbBtn(
              "保存",
              onClick = {
                val name = username.trim()
                usernameErr = if (name.isEmpty()) "此项为必填项" else null
                if (usernameErr == null) {
                  // save runs only for a valid name; the saving flag then disables both fields and
                  // puts the button into its loading state.
                  viewModel.save(name, signature.trim())
                }
              },
              fullWidth = true,
              loading = saving,
            )

            Spacer(Modifier.height(40.dp))
          }
        }
      }
    }

    // The toast host is placed after the Column inside the Box, so it is drawn above the scrolling
    // content.
    HbToastHost(state = toast, modifier = Modifier.fillMaxSize())
  }
}

/** 头像预览：上传中叠一层 45% 墨色圆罩 + 居中 spinner */
@Composable
private fun AvatarPreview(url: String, char: String, uploading: Boolean, onClick: () -> Unit) {
  // A dedicated interaction source with indication = null makes the avatar clickable without a
  // ripple.
  val src = remember { MutableInteractionSource() }
  Box(
    modifier = Modifier
      .size(AVATAR_SIZE)
      .clickable(interactionSource = src, indication = null, onClick = onClick),
    contentAlignment = Alignment.Center,
  ) {
    HbAvatar(imageUrl = url, fallbackGlyph = char, size = AVATAR_SIZE, photo = true)
    if (uploading) {
      // The overlay matches the avatar's size, is clipped to a circle and is drawn after it, so it
      // darkens the image at 45% ink.
      Box(
        modifier = Modifier
          .size(AVATAR_SIZE)
          .clip(CircleShape)
          .background(Hb.colors.ink.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center,
      ) {
        CircularProgressIndicator(
          modifier = Modifier.size(20.dp),
          color = Hb.colors.paper,
          strokeWidth = 1.8.dp,
        )
      }
    }
  }
}
