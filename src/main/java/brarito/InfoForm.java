/*
 * Shows a read-only text form, either the credits or the play instructions, with a single Back
 * command. The mode passed at construction decides where Back goes: 0 returns to the menu through
 * Brarito.showMenu, any other value goes back to the game through Brarito.showGame.
 */
package brarito;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class InfoForm
        extends Form
        implements CommandListener {
    /**
     * Brarito passes 0 for forms opened from the menu and 1 for the game-end form.
     */
    private int mode;
    private Brarito game;

    /**
     * Builds the credits form.
     */
    public InfoForm(final Brarito midlet, final int mode, final int aboutPage) {
        super("关于");
        this.game = midlet;
        this.mode = mode;
        super.append("丝绸之路西域争霸\n离线游戏\n发行公司:示例发行\n网址:www.publisher.example\n客服电话:000-00000000\nEmail:support@publisher.example\n开发公司:示例工作室\n网址:www.developer.example\n策划:张三\n美工:李四\n程序:王五");
        super.addCommand(new Command("返回", Command.BACK, 0));
        super.setCommandListener(this);
    }

    /**
     * Builds the instructions form.
     */
    public InfoForm(final Brarito midlet, final int mode) {
        super("游戏说明");
        this.game = midlet;
        this.mode = mode;
        super.append(" 玩家扮演一名中国商人，一开始玩家只有三万元的资金，通过丝绸之路进行各种商品的买卖以获得之间的差价。在路途中玩家会碰到强盗，当然可以选择逃跑或者战斗。只要在一年的时间内玩家可以赚足一千万，即告游戏胜利。将完整展现一段从白手起家，到千万富翁的艰辛历程。\n游戏操作：\n导航上键或数字键2：向上移动\n导航下键或数字键8：向下移动\n导航左键或数字键4：向左移动\n导航右键或数字键6：向右移动\n确定键或数字键5：确认\n右软键：沙漠行走时进城");
        super.addCommand(new Command("返回", Command.BACK, 0));
        super.setCommandListener(this);
    }

    public void commandAction(final Command cmd, final Displayable disp) {
        // Back is the only command added.
        if (cmd.getCommandType() == Command.BACK) {
            if (this.mode == 0) {
                this.game.showMenu();
            }
            else {
                this.game.showGame();
            }
        }
    }
}
