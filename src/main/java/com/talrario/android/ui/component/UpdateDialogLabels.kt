package com.talrario.android.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Button labels held as single shared lambdas, so recomposition reuses the same instances.
 */
public object UpdateDialogLabels {
  internal val `lambda$-45034816`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Позже",
    )
  }


  /**
   * Bold sets the confirming action apart from the plain dismiss label.
   */
  internal val `lambda$-1203273026`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Обновить",
      fontWeight = FontWeight.Bold,
    )
  }


  internal val `lambda$-712036539`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отмена",
    )
  }


  internal val `lambda$754546850`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Установить",
      fontWeight = FontWeight.Bold,
    )
  }
}
