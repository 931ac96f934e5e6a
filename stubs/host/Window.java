// Part of the host program: the game window. Shows the client's frames and hands mouse press,
// release, drag and wheel, and Escape, to the current screen on the client's thread.
package host;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.minecraft.class_310;
import net.minecraft.class_437;

final class Window {
    volatile int mouseX;
    volatile int mouseY;
    private final class_310 client;
    private final JFrame frame = new JFrame("RegionCast host");
    private volatile BufferedImage image;
    private int dragButton = -1;

    Window(class_310 client) {
        this.client = client;
        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.drawImage(image, 0, 0, null);
            }
        };
        panel.setPreferredSize(new Dimension(Host.GUI_WIDTH * Host.GUI_SCALE, Host.GUI_HEIGHT * Host.GUI_SCALE));
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                move(e);
                dragButton = button(e);
                double x = mouseX;
                double y = mouseY;
                int button = dragButton;
                toScreen(screen -> screen.method_25402(x, y, button));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                move(e);
                double x = mouseX;
                double y = mouseY;
                int button = button(e);
                dragButton = -1;
                toScreen(screen -> screen.method_25406(x, y, button));
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                int fromX = mouseX;
                int fromY = mouseY;
                move(e);
                double x = mouseX;
                double y = mouseY;
                int button = dragButton;
                toScreen(screen -> screen.method_25403(x, y, button, x - fromX, y - fromY));
            }

            // Plain movement only records the position for later events; the game also passes
            // mouse movement to the current screen.
            @Override
            public void mouseMoved(MouseEvent e) {
                move(e);
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                move(e);
                double x = mouseX;
                double y = mouseY;
                double amount = -e.getPreciseWheelRotation();
                // Horizontal scrolling is always passed as 0, so only the vertical wheel reaches
                // the screen.
                toScreen(screen -> screen.method_25401(x, y, 0, amount));
            }
        };
        panel.addMouseListener(mouse);
        panel.addMouseMotionListener(mouse);
        panel.addMouseWheelListener(mouse);
        frame.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // Only Escape reaches the screen, as GLFW key 256; the game passes every key
                    // press to the current screen.
                    toScreen(screen -> screen.method_25404(256, 1, 0));
                }
            }
        });
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
    }

    private void move(MouseEvent e) {
        mouseX = e.getX() / Host.GUI_SCALE;
        mouseY = e.getY() / Host.GUI_SCALE;
    }

    /** GLFW's numbers: 0 left, 1 right, 2 middle. */
    private static int button(MouseEvent e) {
        return switch (e.getButton()) {
            case MouseEvent.BUTTON3 -> 1;
            case MouseEvent.BUTTON2 -> 2;
            default -> 0;
        };
    }

    private void toScreen(Consumer<class_437> action) {
        client.execute(() -> {
            if (client.field_1755 != null) {
                action.accept(client.field_1755);
            }
        });
    }

    void show(BufferedImage next) {
        image = next;
        frame.repaint();
    }

    void dispose() {
        SwingUtilities.invokeLater(frame::dispose);
    }
}
