/*
 * A list row view that shows a contact's full name, plus either the thumbnail loaded from its URL
 * or a built-in no-photo image.
 */
package com.velderex.TMZ_Den_Haag;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import image.SmartImageView;

public class ContactListItem extends LinearLayout {
	private Context _context;
	private TextView _titleTextView;
	private SmartImageView _imageView;

	private Contact _contact;

	public ContactListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}

	@Override
	protected void onFinishInflate() {
		_titleTextView = (TextView) findViewById(R.id.nameContact);
		_imageView = (SmartImageView) findViewById(R.id.smartImageView);
	}

	public Contact getContact() {
		return _contact;
	}

	public void setContact(Contact contact) {
		_contact = contact;
		_titleTextView.setText(contact.getFullName());
		

		// A null or empty URL falls back to the drawable. Both branches set an image, so a reused
		// row never keeps the previous contact's picture.
		if (contact.photoThumbnailURL != null && contact.photoThumbnailURL.length() > 0) {
            _imageView.setImageUrl(contact.photoThumbnailURL);
		}else{
			_imageView.setImageResource(R.drawable.no_photo);
		}
	}
}
