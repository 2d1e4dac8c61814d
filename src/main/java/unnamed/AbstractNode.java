package unnamed;

public abstract class AbstractNode extends Widget
{
    protected AbstractNode() {
    }
}
