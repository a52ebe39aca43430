/*
 * Holds the dialog's four button labels as composable lambdas created once, which UpdateDialog
 * passes as button content instead of building new lambdas on each recomposition.
 */
package com.talrario.android.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Button labels held as single shared lambdas, so recomposition reuses the same instances.
 */
public object UpdateDialogLabels {
  /**
   * The plain dismiss label, shown while no download runs.
   */
  internal val laterLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Позже",
    )
  }


  /**
   * Bold sets the confirming action apart from the plain dismiss label.
   */
  internal val updateLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Обновить",
      fontWeight = FontWeight.Bold,
    )
  }


  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Отмена",
    )
  }


  /**
   * Bold like updateLabel, since it is the confirm button once the download has finished.
   */
  internal val installLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Установить",
      fontWeight = FontWeight.Bold,
    )
  }
}
