/*
 * Lets an FNodeSheet accept drops. It allows copy or move drags and, on a drop, takes the first
 * file of a file-list transfer. If ImageFile.isImageFile accepts that file's name, the file and
 * the drop location go to dropImageFile; other drops finish without effect.
 */
package kd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

public class DropHandler implements DropTargetListener {
	FNodeSheet target;
	
	public DropHandler(FNodeSheet target) {
		this.target = target;
	}
	
	public void dragEnter(DropTargetDragEvent e) {
		e.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}
	
	public void dragExit(DropTargetEvent e) {		
	}
	
	public void dragOver(DropTargetDragEvent ev) {		
	}
	
	public void dropActionChanged(DropTargetDragEvent ev) {
	}
	
	public void drop(DropTargetDropEvent e) {
		Point dropPoint = e.getLocation();
		e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);

		Transferable t = e.getTransferable();
		File f = null;
		List l = null;
		try {
			// A transfer that is not a file list, or an empty list, throws here and leaves f null;
			// only the first file is used.
			l = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
			f = (File) l.get(0);
		} catch (Exception ex) {
			f = null;
		}

		e.dropComplete(true);

		if (((e.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) != 0) && f != null && ImageFile.isImageFile(f.getName())) {
			target.dropImageFile(f, dropPoint);
		}

		e.getDropTargetContext().dropComplete(true);
	}
}
