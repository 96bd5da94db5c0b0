package eu.dranovo.hackendebug.backup

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import eu.dranovo.hackendebug.R
import eu.dranovo.hackendebug.databinding.BackupDialogBinding
import eu.dranovo.hackendebug.databinding.BackupPackageItemBinding
import eu.dranovo.hackendebug.utils.FixLinearLayoutManager
import eu.dranovo.hackendebug.utils.Utils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Asks for a new backup: its file name, the adb backup options and the packages. The target
 * fragment gets RESULT_BACKUP with the name under "key.package", the options under "key.params"
 * and the chosen packages under "key.package.list".
 */
class BackupDialog : DialogFragment() {
    private var _binding: BackupDialogBinding? = null
    private val binding get() = _binding!!

    private val items = ArrayList<BackupDialogItem>()
    private val shownItems = ArrayList<BackupDialogItem>()
    private var backupDir: String = ""
    private var dismissed = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        _binding = BackupDialogBinding.inflate(layoutInflater)

        backupDir = requireArguments().getString(KEY_BACKUP_DIR) ?: ""
        items.clear()
        val saved = savedInstanceState?.getParcelableArrayList<BackupDialogItem>(KEY_ITEMS)
        if (saved != null) {
            items.addAll(saved)
        } else {
            requireArguments().getStringArrayList(KEY_PACKAGE_LIST)?.forEach {
                items.add(BackupDialogItem(it, false))
            }
        }
        initViews()

        dialog.window!!.apply {
            requestFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(binding.root)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
        return dialog
    }

    private fun initViews() {
        if (binding.etName.text.isNullOrEmpty()) {
            binding.etName.setText("backup_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".ab")
        }
        binding.checkApk.isChecked = true

        binding.rvPackageList.layoutManager = FixLinearLayoutManager(context)
        binding.rvPackageList.adapter = PackageAdapter()
        filterPackages("")

        binding.searchPackage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                filterPackages(s?.toString() ?: "")
            }
        })

        binding.butCancel.setOnClickListener { dismiss() }
        binding.butBackup.setOnClickListener { handleBackup() }
    }

    private fun filterPackages(filterStr: String) {
        shownItems.clear()
        items.filterTo(shownItems) { it.packageName.lowercase(Locale.ROOT).contains(filterStr.lowercase(Locale.ROOT)) }
        binding.rvPackageList.adapter?.notifyDataSetChanged()
    }

    private fun handleBackup() {
        val name = binding.etName.text.toString().trim()
        if (name.isEmpty()) {
            Utils.showShortToast(context, getString(R.string.err_backup_name_missing))
            return
        }
        if (File(backupDir, name).exists()) {
            Utils.showShortToast(context, getString(R.string.err_backup_exists))
            return
        }
        val packages = ArrayList(items.filter { it.selected }.map { it.packageName })
        if (packages.isEmpty() && !binding.checkAll.isChecked) {
            Utils.showShortToast(context, getString(R.string.err_backup_no_package))
            return
        }

        // adb backup options, in the order adb lists them
        val params = arrayListOf(
            if (binding.checkApk.isChecked) "-apk" else "-noapk",
            if (binding.checkObb.isChecked) "-obb" else "-noobb",
            if (binding.checkShared.isChecked) "-shared" else "-noshared"
        )
        if (binding.checkAll.isChecked) params.add("-all")
        params.add(if (binding.checkSystem.isChecked) "-system" else "-nosystem")

        val data = Intent()
            .putExtra("key.package", name)
            .putStringArrayListExtra("key.params", params)
            .putStringArrayListExtra("key.package.list", packages)
        targetFragment?.onActivityResult(targetRequestCode, RESULT_BACKUP, data)
        dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList(KEY_ITEMS, items)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        dismissed = true
    }

    fun show(fragmentManager: FragmentManager) {
        if (!dismissed) return

        dismissed = false

        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragmentOfTheSameClass = fragmentManager.findFragmentByTag(javaClass.name)
        if (fragmentOfTheSameClass != null)
            fragmentTransaction.remove(fragmentOfTheSameClass)

        fragmentTransaction.add(this, javaClass.name)
        fragmentTransaction.commit()
    }

    private inner class PackageAdapter : RecyclerView.Adapter<PackageAdapter.ViewHolder>() {
        override fun getItemCount(): Int = shownItems.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(BackupPackageItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = shownItems[position]
            holder.binding.checkPackage.setOnCheckedChangeListener(null)
            holder.binding.checkPackage.text = item.packageName
            holder.binding.checkPackage.isChecked = item.selected
            holder.binding.checkPackage.setOnCheckedChangeListener { _, isChecked ->
                item.selected = isChecked
            }
        }

        inner class ViewHolder(val binding: BackupPackageItemBinding) : RecyclerView.ViewHolder(binding.root)
    }

    companion object {
        const val RESULT_BACKUP = 1122

        private const val KEY_PACKAGE_LIST = "key.package.list"
        private const val KEY_BACKUP_DIR = "key.backup.dir"
        private const val KEY_ITEMS = "key.items"

        fun create(packageList: ArrayList<String>, backupDir: String): BackupDialog {
            return BackupDialog().apply {
                arguments = Bundle().apply {
                    putStringArrayList(KEY_PACKAGE_LIST, packageList)
                    putString(KEY_BACKUP_DIR, backupDir)
                }
            }
        }
    }
}
