/*
 * Presents a presentation to a Swing tree as two levels, with the presentation itself as the root
 * and its slides as the leaves below it. Child lookups and counts always read this model's own
 * presentation, whatever parent is passed in, and the tree is read-only with no change events.
 */
package org.selreria.svp.ui;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.selreria.svp.beans.Presentation;
import org.selreria.svp.beans.Slide;

public class PresentationToTreeModel implements TreeModel
{
    private Presentation presentation;

    public PresentationToTreeModel(Presentation presentation)
    {
        this.presentation = presentation;
    }

    public Object getRoot()
    {
        return presentation;
    }

    /**
     * The parent argument is ignored, and index goes straight into the presentation's slide list.
     */
    public Object getChild(Object parent, int index)
    {
        return presentation.getSlides().get(index);
    }

    public int getChildCount(Object parent)
    {
        return presentation.getSlides().size();
    }

    /**
     * Only slides are leaves, so the presentation root and any other object report children.
     */
    public boolean isLeaf(Object node)
    {
        if(node instanceof Slide)
        {
            return true;
        }
        return false;
    }

    public void valueForPathChanged(TreePath path, Object newValue)
    {
        return;
    }

    public int getIndexOfChild(Object parent, Object child)
    {
        if(parent instanceof Presentation)
        {
            if(child instanceof Slide)
            {
                Presentation p = (Presentation) parent;
                return p.getSlides().indexOf(child);
            }
            else
            {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Listeners are not stored, so no change events are ever sent.
     */
    public void addTreeModelListener(TreeModelListener l)
    {
        return;
    }

    public void removeTreeModelListener(TreeModelListener l)
    {
        return;
    }

}
