/*
 * Holds one lazily built StageStore under filesDir/stage, shared across the process; current,
 * indexForPrompt and wipe all delegate to it. Each change fires the registered listener, then
 * tells the Notebook selfhood the stage was touched.
 */
package net.valremex.andee.config

import android.content.Context
import android.util.Log
import java.io.File
import net.valremex.andee.stage.StageStore

/** 舞台：手機上目前顯示的內容，存在 filesDir/stage。 */
object Stage {
  private const val TAG = "Stage"

  /** 舞台有變動時呼叫。 */
  @Volatile private var listener: (() -> Unit)? = null

  @Volatile private var store: StageStore? = null

  fun setListener(l: (() -> Unit)?) {
    listener = l
  }

  /**
   * The volatile read skips the lock once the store exists, and the second check inside
   * synchronized keeps two threads from each building a store.
   */
  fun store(ctx: Context): StageStore = store ?: synchronized(this) { store ?: StageStore(
    dir = File(ctx.applicationContext.filesDir, "stage"),
    log = { m, e -> Log.w(TAG, m, e) },
  ).also { s ->
    // 變動時通知 listener，並讓 Notebook 的 selfhood 知道舞台被動過；失敗只記 log。
    val app = ctx.applicationContext
    s.onChanged = { listener?.invoke(); runCatching { Notebook.selfhood(app).stageTouched() }.onFailure { Log.w(TAG, "could not touch the stage's care", it) } }
    store = s
  } }

  fun current(ctx: Context): StageStore.State? = store(ctx).current()

  fun indexForPrompt(ctx: Context): String = store(ctx).indexForPrompt()

  fun wipe(ctx: Context) { store(ctx).wipe() }
}
