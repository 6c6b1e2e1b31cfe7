/*
 * Carries a set of policy values as plain fields read through getters. Only dom can be changed
 * after construction, through its setter. toString flattens all seventeen fields, including the
 * nested block entries, into a single line of text.
 */
package com.samsung.android.dqagent.policy.vo;

/**
 * Policy Internal Value Object
 */

public class PolicyVO {
    private int rc;

    private int oq3g;

    private int dq3g;

    private int oqw;

    private int dqw;

    private int oqem;

    private int dqem;

    private String dom;

    private int rint;

    private int arint;

    private int uint;

    private int ccls;

    private String bat_uri;

    private BlockList[] block;

    private String chks;

    /**
     * UploadLogsClient passes this, together with rdto, to openConnection for each upload request.
     */
    private int connto;

    private int rdto;

    public String getBatUri() {
        return bat_uri;
    }

    public String getChks() {
        return chks;
    }

    public int getConnto() {
        return connto;
    }

    public String getDom() {
        return dom;
    }

    public int getDq3g() {
        return dq3g;
    }

    public int getDqem() {
        return dqem;
    }

    public int getDqw() {
        return dqw;
    }

    public int getOq3g() {
        return oq3g;
    }

    public int getOqem() {
        return oqem;
    }

    public int getOqw() {
        return oqw;
    }

    public int getRc() {
        return rc;
    }

    public int getRdto() {
        return rdto;
    }

    public int getRint() {
        return rint;
    }

    public int getUint() {
        return uint;
    }

    public void setDom(String dom) {
        this.dom = dom;
    }

    @Override
    public String toString() {

        // Gathers each BlockList's text, joined by commas; a null block array leaves this empty,
        // which gives "block : []".
        StringBuilder listString = new StringBuilder();

        if (block != null) {
            for (BlockList blockElement : block) {
                if (listString.length() != 0) {
                    listString.append(", ");
                }

                // An incomplete entry contributes empty text but still gets a separator, so [A,
                // incomplete, B] joins as "A, , B".
                String blockElementString = blockElement.toString();
                listString.append(blockElementString);
            }
        }

        return "PolicyVO {" + "rc : " + rc + ", oq3g : " + oq3g + ", dq3g : " + dq3g + ", oqw : " + oqw + ", dqw : " + dqw + ", oqem : " + oqem + ", dqem : " + dqem + ", dom : " + dom + ", rint : " + rint + ", arint : " + arint + ", uint : " + uint + ", ccls : " + ccls + ", bat_uri : " + bat_uri + ", block : [" + listString + "]" + ", chks : " + chks + ", connto : " + connto + ", rdto : " + rdto + "}";
    }
}
