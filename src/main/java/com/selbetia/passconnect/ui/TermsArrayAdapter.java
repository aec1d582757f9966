package com.selbetia.passconnect.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selbetia.passconnect.api.domainobjects.PMConsumerPassFieldTemplate;
import com.tsc.passconnect.R;

/** Lists terms fields of a pass template, each row its label and its value */
public class TermsArrayAdapter extends ArrayAdapter<PMConsumerPassFieldTemplate> {

    public TermsArrayAdapter(Context context) {
        super(context, R.layout.common_terms_list_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.common_terms_list_item, parent, false);
        }
        PMConsumerPassFieldTemplate field = getItem(position);
        ((TextView) convertView.findViewById(R.id.text_label)).setText(field.getLabel());
        ((TextView) convertView.findViewById(R.id.text_value)).setText(field.getDefaultValue());
        return convertView;
    }
}
