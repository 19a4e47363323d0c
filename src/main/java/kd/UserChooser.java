/*
 * A login dialog built on KBChooser. Choosing a group in the group tree fills the list with that
 * group's users. Choosing a user records its UID and name and moves focus to the password field.
 * OK or Cancel then hides the dialog. Callers read the result afterwards through getSelectedUID,
 * getSelectedGID, getSelectedName and getPassword. selectedUID stays CANCELED until a user is
 * picked. OK with no user turns it into WRONG, and Cancel or closing the window resets it to
 * CANCELED.
 */
package kd;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class UserChooser extends KBChooser
{

	JPasswordField txtPasswd = new JPasswordField("");

	/**
	 * Sentinels left in selectedUID: WRONG means OK was pressed with no user chosen, and CANCELED
	 * means the dialog was dismissed.
	 */
	final static int WRONG = -10;
	final static int CANCELED = -11;

	private int selectedUID = CANCELED;
	private int selectedGID = CANCELED;
	private String selectedName = "";
	/**
	 * Keys are UID strings and values are User objects; entries pile up across every group loaded
	 * and are not removed here.
	 */
	private Hashtable cacheUsers = new Hashtable();

	JList list = new JList();


	public UserChooser(ClientCore cc, String[] roots)
	{
		super(cc, roots);
		
		setTitle(I18N.getString("UserChooser.title"));
		lblMessage.setText(I18N.getString("UserChooser.message"));

		JLabel lblPasswd = new JLabel(I18N.getString("UserChooser.password"));
		lblList.setText(I18N.getString("UserChooser.userName"));

		txtPasswd.setEchoChar('*');

		lblPasswd.setFont(fontCaption);
		txtPasswd.setFont(fontItem);

		JPanel pnlPasswd = new JPanel(new BorderLayout(8, 8));
		pnlPasswd.add(lblPasswd, BorderLayout.NORTH);
		pnlPasswd.add(txtPasswd, BorderLayout.CENTER);
		pnlList.add(pnlPasswd, BorderLayout.SOUTH);

		jspList.getVerticalScrollBar().setFocusable(false);
		jspList.getHorizontalScrollBar().setFocusable(false);
		jspList.setViewportView(list);
		list.setFont(jspList.getFont());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Only adjusting events, which mouse selection produces, are handled; keyboard
				// selection arrives non-adjusting, so the key listener below covers Space and
				// Enter.
				if (e.getValueIsAdjusting())
				{	actionListClicked();
				}
			}
		});
		list.addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent e){
				int k = e.getKeyCode();
				if (k==KeyEvent.VK_SPACE || k==KeyEvent.VK_ENTER) actionListClicked();
			}
		});

		txtPasswd.addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent e){
				int k = e.getKeyCode();
				// Pressing Enter in the password field acts as OK.
				if (k==KeyEvent.VK_ENTER) actionOK();
			}
		});

	}

	// Accessor
	public int getSelectedUID()
	{	return selectedUID;
	}

	public int getSelectedGID()
	{	return selectedGID;
	}

	public String getSelectedName()
	{	return selectedName;
	}

	/**
	 * Builds a fresh String from the field's char array on each call.
	 */
	public String getPassword()
	{	return new String(txtPasswd.getPassword());
	}

	public Hashtable getCacheUsers()
	{	return cacheUsers;
	}

	public void actionGroupTreeClicked()
	{
		// Field initializers run only after super() returns, so during the superclass constructor
		// these are still null and a call does nothing.
		if (list != null && txtPasswd != null)
		{
			int GID = gTree.getSelectedGID();
			// A negative GID leaves the list as it was, while GID 0 clears the list and password
			// without touching selectedGID.
			if (GID < 0)
			{	return;
			}
	
			String[] users = clientCore.getUsers(GID);
			Vector v = new Vector();
			if (GID > 0)
			{
				selectedGID = GID;
				// A user chosen in the previous group is no longer chosen.
				selectedUID = CANCELED;
				for (int i=0; i<users.length; i++)
				{	String ss[] = (users[i]+"\t.").split(PS);
					User u = new User(Integer.parseInt(ss[0]), GID, ss[1], ss[2]);
					cacheUsers.put(Integer.toString(u.UID), u);
					v.add(u);
				}
			}
			list.setListData(v);
	 		txtPasswd.setText("");
		}
	}

	public void actionListClicked()
	{	User u = (User)(list.getSelectedValue());
		if (u == null)
		{	return;
		}
		selectedUID = u.UID;
		selectedName = u.name;
		txtPasswd.setText("");
		txtPasswd.requestFocus();
	}

	public void actionOK()
	{	if (selectedUID == CANCELED)
		{	selectedUID = WRONG;
		}

		setVisible(false);
	}
	
	public void actionCancel()
	{
		selectedUID = CANCELED;
		setVisible(false);
	}
	
	public void actionWindowClose()
	{	actionCancel();
	}
}
