/*
 * Builds an alert with a message and two buttons, all taken from string resources. The button
 * listeners store the user's choice in confirmed, which isConfirmed reads. show() returns at once,
 * so isConfirmed stays false until the positive button is tapped.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ConfirmDialog extends AlertDialog.Builder 
{
	private String message;
	private String positiveLabel;
	private String negativeLabel;
	private boolean confirmed = false;
	
	public ConfirmDialog(Activity context, int messageId, int positiveButtonId, int negativeButtonId)
	{
		super(context);
		
		message = context.getString(messageId);
		positiveLabel = context.getString(positiveButtonId);
		negativeLabel = context.getString(negativeButtonId);

		configure();
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}

	/**
	 * Runs once from the constructor after the labels are resolved; calling it again replaces the
	 * buttons with the same labels.
	 */
	public void configure()
	{
		setMessage(message).setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				confirmed = true;
			}
		})
		.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				confirmed = false;
			}
		});
	}
	
	@Override
	public AlertDialog show()
	{
		create();
		return super.show();
	}
	
}
