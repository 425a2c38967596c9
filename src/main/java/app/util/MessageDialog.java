/*
 * Builds an alert from a string resource with a single "OK" button whose listener does nothing, so
 * tapping it only dismisses the dialog. requestPermissionWithRationale uses it to show the
 * rationale.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MessageDialog extends AlertDialog.Builder 
{
	private String message;
	private String buttonLabel;
	
	public MessageDialog(Context context, int messageId)
	{
		super(context);
		
		message = context.getString(messageId);
		buttonLabel = "OK";

		configure();
	}
	
	public void configure()
	{
		setMessage(message).setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				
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
