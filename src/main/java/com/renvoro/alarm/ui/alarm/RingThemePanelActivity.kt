/*
 * Lists every theme in RingThemeUi.ORDER as a row with icon, title, description and saved status.
 * Tapping a row or its edit button opens RingThemeEditActivity with that theme's storage key. Rows
 * are rebuilt from preferences in each onResume, so a save made in the editor shows up on return.
 */
package com.renvoro.alarm.ui.alarm

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.renvoro.alarm.R
import com.renvoro.alarm.data.RingTheme
import com.renvoro.alarm.data.RingThemeUi
import com.renvoro.alarm.databinding.ActivityRingThemePanelBinding
import com.renvoro.alarm.databinding.ItemRingThemePanelRowBinding
import com.renvoro.alarm.util.ChineseScriptUtil
import com.renvoro.alarm.utils.RingThemePreferences

/**
 * 响铃界面主题面板：列出全部主题，每行可进入 [RingThemeEditActivity] 编辑本套来电信息。
 */
class RingThemePanelActivity : AppCompatActivity() {

    private lateinit var binding: ActivityRingThemePanelBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRingThemePanelBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnPanelBack.setOnClickListener { finish() }
        binding.tvPanelTitle.text = cs("响铃界面主题")
        // The subtitle's count is the size of RingThemeUi.ORDER, the same list the rows come from.
        binding.tvPanelSubtitle.text = cs("共 ${RingThemeUi.ORDER.size} 套，点「编辑」设置来电名称、头像与铃声")
    }

    override fun onResume() {
        super.onResume()
        // 从编辑页返回后刷新各行的保存状态
        renderRows()
    }

    /**
     * Removes all rows and inflates a fresh one per theme, in ORDER order. Every row after the
     * first gets a 10dp top margin; for example, at density 2.75 that is 27 px.
     */
    private fun renderRows() {
        val container = binding.panelThemeListContainer
        container.removeAllViews()
        val gap = (10 * resources.displayMetrics.density).toInt()
        RingThemeUi.ORDER.forEachIndexed { i, theme ->
            val row = ItemRingThemePanelRowBinding.inflate(layoutInflater, container, false)
            fillRow(row, theme)
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            if (i > 0) lp.topMargin = gap
            container.addView(row.root, lp)
        }
    }

    private fun fillRow(row: ItemRingThemePanelRowBinding, theme: RingTheme) {
        row.panelRowIconTile.setBackgroundResource(RingThemeUi.iconTileBackground(theme))
        row.panelRowIcon.setImageResource(RingThemeUi.iconDrawable(theme))
        row.panelRowTitle.text = cs(RingThemeUi.titleText(theme))
        row.panelRowDesc.text = cs(RingThemeUi.panelDescLine1(theme))
        // The "current" tag is always hidden in this panel.
        row.panelRowTagCurrent.visibility = View.GONE
        // For saved themes, default-style rows show the resolved feature text. Caller rows show
        // the resolved name and subtitle joined with " · ", with empty parts dropped, so a name
        // alone shows just the name.
        if (RingThemePreferences.hasCustomAppearance(this, theme)) {
            val detail = if (theme.isDefaultStyle) {
                RingThemePreferences.resolveDefaultFeatureText(this, theme)
            } else {
                val name = RingThemePreferences.resolveCallerName(this, theme)
                val sub = RingThemePreferences.resolveCallerSubtitle(this, theme)
                listOf(name, sub).filter { it.isNotEmpty() }.joinToString(" · ")
            }
            row.panelRowStatus.text = cs("已保存：$detail")
            row.panelRowStatus.setTextColor(Color.parseColor("#2E7D32"))
        } else {
            row.panelRowStatus.text = cs("尚未配置，将使用系统默认文案与占位头像")
            row.panelRowStatus.setTextColor(ContextCompat.getColor(this, R.color.fruit_muted_foreground))
        }
        row.panelRowBtnEdit.text = cs("编辑")
        // One listener serves both the edit button and the whole row.
        val open = View.OnClickListener {
            startActivity(
                Intent(this, RingThemeEditActivity::class.java)
                    .putExtra(RingThemeEditActivity.EXTRA_RING_THEME_KEY, theme.storageKey)
            )
        }
        row.panelRowBtnEdit.setOnClickListener(open)
        row.root.setOnClickListener(open)
    }

    private fun cs(text: String): String = ChineseScriptUtil.convertText(this, text)
}
