package com.norrivan.util;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import java.awt.Image;

/** Window that shows one image at its own size; closing it disposes this window only */
public class ImageFrame extends JFrame {
    private final JLabel label = new JLabel();

    public ImageFrame( String title ) {
        super( title );
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        add( label );
    }

    public void setImage( Image image ) {
        label.setIcon( new ImageIcon( image ) );
        pack();
    }
}
