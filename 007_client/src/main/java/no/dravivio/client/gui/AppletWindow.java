/*
 * Applet that hosts a desktop application in a web page: init loads the class named by the "app"
 * parameter, creates it with its no-argument constructor, runs initConfig and places its UI,
 * framed in black, in the content pane. If any step fails, the exception message is shown as a
 * label instead.
 */
package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.net.URL;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

import no.dravivio.common.Env;

public class AppletWindow extends JApplet {

	public void init(){
		Env env=Env.getInstance();
		String data=env.getString("ImagePath");
		System.out.println("ImagePath = "+data);
		String appClassName=getParameter("app");
		URL url=getDocumentBase();
		System.out.println("DocumentBase = "+url);
		try{
			getParameter("onlycontent");
			Class cls=Class.forName(appClassName);
			DesktopWindow dw=(DesktopWindow)cls.newInstance();
			dw.initConfig();

			Container cont=dw.getUI();
			JComponent comp=(JComponent)cont;
			comp.setBorder(new LineBorder(Color.black));
			getContentPane().add(comp,BorderLayout.CENTER);
			dw.setVisible(true);
		}catch(Exception ex){
			JLabel error=new JLabel(ex.getMessage());
			getContentPane().add(error,BorderLayout.CENTER);
		}
	}

	/**
	 * Revalidates after resizing so the embedded UI is laid out again.
	 */
	public void setSize(int width,int height){
		super.setSize(width,height);
		validate();
	}
	
}
