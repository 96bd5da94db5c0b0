package eu.dranovo.hackendebug.commands

import android.content.Context
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Custom commands as CustomCommandDialog saves them, the Commands tab loads them and removes them; the built-ins' dumpsys parsing. */
@RunWith(RobolectricTestRunner::class)
class CommandParsingTest {
    @Test
    fun savedCommandsComeBackAndLegacyTextIsSplitAndTrimmed() {
        val context = RuntimeEnvironment.getApplication()
        saveCommand(context, Command(id = "disk", shellCommandLines = arrayOf("df -h", "du -s /sdcard"),
            executableFilePath = "/cache/x/run.sh", soDependencies = arrayOf("/cache/x/libfoo.so")))
        saveCommand(context, Command(id = "who", shellCommandLines = arrayOf("whoami")))
        val prefs = context.getSharedPreferences(CommandsFragment.COMMAND_PREFS, Context.MODE_PRIVATE)
        prefs.edit().putStringSet(CommandsFragment.KEY_COMMAND_SET, prefs.getStringSet(CommandsFragment.KEY_COMMAND_SET, null)!! + "old")
            .putString("old", " ls -l \r\n\tpwd ").commit()

        val loaded = loadSavedCommands(context).associateBy { it.id }
        assertEquals(setOf("disk", "who", "old"), loaded.keys)
        assertArrayEquals(arrayOf("df -h", "du -s /sdcard"), loaded["disk"]!!.shellCommandLines)
        assertEquals("/cache/x/run.sh", loaded["disk"]!!.executableFilePath)
        assertArrayEquals(arrayOf("/cache/x/libfoo.so"), loaded["disk"]!!.soDependencies)
        assertNull(loaded["who"]!!.executableFilePath)
        assertNull(loaded["who"]!!.soDependencies)
        assertArrayEquals(arrayOf("ls -l", "pwd"), loaded["old"]!!.shellCommandLines)
    }

    @Test
    fun foregroundActivityIsReadFromTheFocusLine() {
        val dump = "WINDOW MANAGER WINDOWS (dumpsys window windows)\r\n" +
            "  mCurrentFocus=Window{4b017dd u0 com.example/com.example.MainActivity}\r\n" +
            "  mFocusedApp=ActivityRecord{9c799a2 u0 com.example/.MainActivity t12}\r\n\r\n" +
            "  mHoldScreenWindow=null\r\n  mObscuringWindow=null\r\n"
        assertEquals("com.example/com.example.MainActivity", BuiltinCommandsHolder.extractCurrentActivity(dump))
        assertEquals("com.example/.Held",
            BuiltinCommandsHolder.extractCurrentActivity("  mHoldScreenWindow=null\n  mHoldScreenWindow=Window{1 u0 com.example/.Held}\n"))
        assertNull(BuiltinCommandsHolder.extractCurrentActivity("no focus here\n"))
        assertNull(BuiltinCommandsHolder.extractCurrentActivity(""))
    }

    @Test
    fun removingACommandDeletesItsCachedFilesOnlyWhenNoOtherCommandUsesThem() {
        val context = RuntimeEnvironment.getApplication()
        val dir = File(context.cacheDir, "command_files_dir/1").apply { mkdirs() }
        val exe = File(dir, "run.sh").apply { writeText("x") }
        val outside = File.createTempFile("run", ".sh")
        try {
            saveCommand(context, Command(id = "a", executableFilePath = exe.path))
            saveCommand(context, Command(id = "b", executableFilePath = exe.path))
            saveCommand(context, Command(id = "c", executableFilePath = outside.path))
            removeCommand(context, "a")
            assertTrue(exe.exists())
            removeCommand(context, "b")
            assertFalse(dir.exists())
            removeCommand(context, "c")
            assertTrue(outside.exists())
            assertEquals(emptyList<Command>(), loadSavedCommands(context))
        } finally {
            outside.delete()
        }
    }
}
