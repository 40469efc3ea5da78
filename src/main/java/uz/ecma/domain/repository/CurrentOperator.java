package uz.ecma.domain.repository;

import uz.ecma.domain.models.Operator;

/** The operator the user has on top of the home screen. */
public class CurrentOperator {
    private Operator operator;

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }
}
