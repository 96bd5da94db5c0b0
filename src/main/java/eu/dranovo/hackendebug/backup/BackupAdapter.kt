package eu.dranovo.hackendebug.backup

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.databinding.BackupItemBinding
import eu.dranovo.hackendebug.utils.Utils

import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * The Backup tab's list: one row per backup file with its name, date, size and header facts, and
 * buttons that hand the file to the restore, share and remove listeners; a tap on the row opens it.
 */
class BackupAdapter(
    private val context: Context?,
    private val data: List<File>,
    private val restoreListener: BackupActionListener,
    private val shareListener: BackupActionListener,
    private val removeListener: BackupActionListener,
    private val clickListener: BackupActionListener
) : RecyclerView.Adapter<BackupAdapter.ViewHolder>() {

    private val df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.US)

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(BackupItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val backupFile = data[position]
        val binding = holder.binding

        binding.tvName.text = backupFile.name
        binding.tvModified.text = df.format(Date(backupFile.lastModified()))
        binding.tvSize.text = Utils.bytesToHumanReadable(backupFile.length())

        // The header tells whether this is an Android backup at all; a file without the magic
        // line keeps its row, so it can still be removed, but says why it cannot be opened.
        val header = BackupArchive.getHeader(backupFile)
        val ctx = holder.itemView.context
        if (header[BackupArchive.KEY_MAGIC] != null) {
            binding.tvVersion.text = ctx.getString(R.string.backup_item_version, header[BackupArchive.KEY_VERSION])
            val compression = ctx.getString(
                if (header[BackupArchive.KEY_COMPRESSED] == "1") R.string.backup_item_compressed
                else R.string.backup_item_not_compressed
            )
            binding.tvCompressionEncryption.text =
                ctx.getString(R.string.backup_item_compression_encryption, compression, header[BackupArchive.KEY_ENCRYPTION])
            binding.tvError.visibility = View.GONE
        } else {
            binding.tvVersion.text = ""
            binding.tvCompressionEncryption.text = ""
            binding.tvError.text = ctx.getString(R.string.backup_error_format)
            binding.tvError.visibility = View.VISIBLE
        }

        binding.ibLaunch.setOnClickListener { restoreListener.onAction(backupFile) }
        binding.ibShare.setOnClickListener { shareListener.onAction(backupFile) }
        binding.ibRemove.setOnClickListener { removeListener.onAction(backupFile) }
        binding.root.setOnClickListener { clickListener.onAction(backupFile) }
    }

    inner class ViewHolder(val binding: BackupItemBinding) : RecyclerView.ViewHolder(binding.root)
}
