/*
 * Lets the user edit the parts of a split or EMI conversion. The constructor derives one name
 * string and one paid-back flag per part. These two arrays, indexed by adapter position, are this
 * adapter's output: a text watcher and a checkbox listener keep them current, and the fragment
 * reads them back. Listeners set once per holder forward the tapped position to the fragment for
 * category, amount and share changes. Both arrays are sized from parts at construction, so adding
 * parts to the list later would let positions run past the arrays.
 */
package com.dalsaro.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.databasemodel.Transaction;
import com.dalsaro.dataholder.DataHolder;
import com.dalsaro.fragments.ConvertToEMIFragment;
import com.dalsaro.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The parts of a split (splitFlag 0 group, 1 plain) or EMI conversion (2). A tap on the category or amount
 * asks the fragment to change it; the typed names and paid-back choices are read back by the fragment.
 */
public class ConvertToEMIAdapter extends RecyclerView.Adapter<ConvertToEMIAdapter.ViewHolder> {
    // Per row: the person of a group share, or the note of a part.
    public String[] personNames;
    // Per row of a group split: the person has paid the share back.
    public boolean[] reimburseStatus;
    private final ArrayList<Transaction> parts;
    private final FragmentActivity activity;
    private final int splitFlag;
    private final ConvertToEMIFragment fragment;

    public ConvertToEMIAdapter(ArrayList<Transaction> parts, FragmentActivity activity, Transaction original, int splitFlag, ConvertToEMIFragment fragment) {
        this.parts = parts;
        this.activity = activity;
        this.splitFlag = splitFlag;
        this.fragment = fragment;
        personNames = new String[parts.size()];
        reimburseStatus = new boolean[parts.size()];
        // The prefix is the original note, two spaces and "@". Each part's note must be non-null
        // for the startsWith and equals calls.
        String groupPrefix = original.getNote() + "  @";
        for (int i = 0; i < parts.size(); i++) {
            String note = parts.get(i).getNote();
            if (splitFlag != 0) {
                personNames[i] = note;
            } else if (note.startsWith(groupPrefix)) {
                personNames[i] = note.substring(groupPrefix.length());
            } else {
                personNames[i] = note.equals(original.getNote()) ? "" : note;
            }
            // Only reimbursable value 2 starts as paid back; every other value starts unchecked.
            reimburseStatus[i] = parts.get(i).getReimbursable() == 2;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_convert_to_emi, parent, false));
        // Created once per holder and kept on it, so onBindViewHolder can detach it while setting
        // text.
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips edits while the holder has no adapter position, for example during
                // removal, so no write goes to index -1.
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    personNames[holder.getAdapterPosition()] = s.toString();
                }
            }
        };
        // Positions are read at tap time, so they stay right after rows shift.
        holder.category.setOnClickListener(v -> fragment.updateCategory(holder.getAdapterPosition()));
        holder.amount.setOnClickListener(v -> fragment.updateAmount(holder.getAdapterPosition()));
        // true asks the fragment to raise this row's share, false to lower it.
        holder.plus.setOnClickListener(v -> fragment.changeDistribution(holder.getAdapterPosition(), true));
        holder.minus.setOnClickListener(v -> fragment.changeDistribution(holder.getAdapterPosition(), false));
        // bind's setChecked also fires this, writing back the same value it just read, so the
        // array does not drift.
        holder.paidBack.setOnCheckedChangeListener((button, checked) -> {
            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                reimburseStatus[holder.getAdapterPosition()] = checked;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Transaction part = parts.get(position);
        holder.category.setImageDrawable(DataHolder.getInstance().getTransactionCategoryImageIcon(activity, part.getCategory()));
        holder.amount.setText(Utils.getCurrencySymbol(part.getCurrency()) + Utils.getAmountFormatted(activity, part.getAmount(), part.getCurrency()));
        holder.date.setText(new SimpleDateFormat("dd MMM yy", Locale.getDefault()).format(new Date(part.getTimeInMillis())));
        // Detached so the programmatic setText is not written back through the watcher; it is
        // reattached right after.
        holder.name.removeTextChangedListener(holder.watcher);
        holder.name.setText(personNames[position]);
        holder.name.addTextChangedListener(holder.watcher);
        boolean groupShare = splitFlag == 0;
        // Row 0 of a group split is the user's own share: it has no person to name or to pay back.
        boolean ownShare = groupShare && position == 0;
        // The own-share row's name cannot be edited and shows the my-share hint instead.
        holder.name.setEnabled(!ownShare);
        holder.name.setHint(ownShare ? R.string.emi_row_my_share : R.string.emi_row_name_hint);
        // Paid back appears only for group rows after row 0, while plus and minus appear on every
        // group row, row 0 included.
        holder.paidBack.setVisibility(groupShare && !ownShare ? View.VISIBLE : View.GONE);
        // Set even when hidden so a recycled holder never shows a stale check.
        holder.paidBack.setChecked(reimburseStatus[position]);
        holder.plus.setVisibility(groupShare ? View.VISIBLE : View.GONE);
        holder.minus.setVisibility(groupShare ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // Follows the live list size, while the name and status arrays keep their construction
        // size.
        return parts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView category;
        final EditText name;
        final TextView amount, date, plus, minus;
        final CheckBox paidBack;
        /**
         * Not final because it is assigned in onCreateViewHolder after the holder is built.
         */
        TextWatcher watcher;

        ViewHolder(View itemView) {
            super(itemView);
            category = itemView.findViewById(R.id.emi_category_image);
            name = itemView.findViewById(R.id.emi_name_et);
            amount = itemView.findViewById(R.id.emi_amount_tv);
            date = itemView.findViewById(R.id.emi_date_tv);
            paidBack = itemView.findViewById(R.id.emi_reimburse_cb);
            plus = itemView.findViewById(R.id.emi_share_plus);
            minus = itemView.findViewById(R.id.emi_share_minus);
        }
    }
}
