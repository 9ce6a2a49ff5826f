/*
 * A clickable list that turns the clicked catalog entry into a text description for mainFrame. The
 * first click on an entry shows its description, enables adding and sets the quantity to 1. A
 * second click on the same entry triggers mainFrame's add action instead.
 */
package kunde;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TheCatalog extends MyList implements MouseListener
{
	protected MainFrame mainFrame;


	public TheCatalog(MainFrame mainFrame)
	{
		addMouseListener(this);
		this.mainFrame = mainFrame;
	}


	public void mouseClicked(MouseEvent event)
	{
		itemSelected();
	}
	
	public void mouseEntered(MouseEvent event){}
	
	public void mouseExited(MouseEvent event){}
	
	public void mousePressed(MouseEvent event){}
	
	public void mouseReleased(MouseEvent event){}


	protected void itemSelected()
	{
		if(!isInitialized()) return;
		if(getLastSelectedItem()!=getSelectedIndex())
		{
			setLastSelectedItem(getSelectedIndex());
			NodeList itemList = getNode(getSelectedIndex()).getChildNodes();
			String desc = "";
			// Reads only the children at odd positions 1, 3, 5 and so on, writing each as "name:
			// value" on its own line.
			for(int i = 1; i<itemList.getLength(); i=i+2)
			{
				Node node = itemList.item(i);
				desc = desc+node.getNodeName()+
					       ": "+node.getFirstChild().getNodeValue()+"\n";
			}
			// Drops the newline after the last line.
			desc = desc.substring(0,desc.length()-1);
			mainFrame.setDescription(desc);
			mainFrame.setAddEnabled(true);
			mainFrame.setNumber("1");
			mainFrame.setNumberEnabled(true);
		}
		else
			mainFrame.addActionPerformed();
	}


}
