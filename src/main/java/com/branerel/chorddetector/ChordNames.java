package com.branerel.chorddetector;

 /**
  * Names chords from a 24-slot note set covering two octaves, matched against semitone-offset
  * templates.
  */
 public class ChordNames {


    // Note names spelled with sharps
    public static String[] NOTE_NAMES = {"C","C#","D","D#","E","F", "F#","G","G#","A","A#","B"};

    // Note names spelled with flats
    public static String[] FLAT_NAMES = {"C","D♭","D","E♭","E","F","G♭","G","A♭","A","B♭","B"};

     /**
      * Indexed by ChordSymbol.quality. The order must stay in step with the quality numbers in
      * findChord and the type numbers in buildTemplate (0–21).
      */
     public static String[] QUALITY_NAMES = {"","m","dim","aug","sus4","sus2",
             "aug5sus4","dim5sus4", "aug5sus2", "dim5sus2", // triads
             "7","M7","m7", "dim7", "ø","mM7","aug7","M7#5",
             "mM7♭5",  // seventh chords
             "6","m6","m-6"  // sixth chords


     };


    /**
     * q.root must be 0–11 and q.quality 0–21, or the lookup throws.
     */
    public static String chordName(ChordSymbol q) { // Converts { root, quality } to plaintext names
        return (NOTE_NAMES[q.root])+(QUALITY_NAMES[q.quality]);

    }

     /**
      * Returns an empty string when no template matches.
      */
     public static String detectName(boolean[] notes){
        ChordSymbol sym=findChord(notes);
        String str="";

        if(sym!=null){
            str=chordName(sym);
        }
        return str;
     }


    /**
     * Roots are tried from 0 upward and the lowest matching root wins. Returns -1 if none match.
     */
    private static int findRoot(boolean[]n, int[]t){int a;for(a=0;a<12;++a){if(matchesAt(n,a,t))return a;}return-1;} // Scans for matching chord pattern

    // Checks whether every note of template t, transposed to root a, is set in n in some octave
    private static boolean matchesAt(boolean[]n, int a,int[]t){
        boolean found;
        int c=0,e;
        // Check every template note in every octave (a+t[i]+k*12)
        for(int i=0;i<t.length;i++){
            found=false;
            for(int k=-2;k<2;k++){
                e=a+t[i]+k*12;
                if(e>-1&&e<24&&n[e]){
                    found=true;
                    break;
                }

            }if(found)c++;
        }
        return c==t.length;
    }





        /**
         * Type uses findChord's quality numbering. key plus the largest offset must stay below 24,
         * or the write throws. The loop repeats the same marking 24 times.
         */
        public static boolean[] buildTemplate(int type, int key){   // Marks the notes of a chord type on the given root


            boolean[] notes={false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false};
            for(int k=0;k<24;k++){notes[key]=true;
                if (type==0){notes[key+4]=true;notes[key+7]=true;}
                if (type==1){notes[key+3]=true;notes[key+7]=true;}
                if (type==2){notes[key+3]=true;notes[key+6]=true;}
                if (type==3){notes[key+4]=true;notes[key+8]=true;}
                if (type==4){notes[key+5]=true;notes[key+7]=true;}
                if (type==5){notes[key+2]=true;notes[key+7]=true;}
                if (type==6){notes[key+5]=true;notes[key+8]=true;}
                if (type==7){notes[key+5]=true;notes[key+6]=true;}
                if (type==8){notes[key+2]=true;notes[key+8]=true;}
                if (type==9){notes[key+2]=true;notes[key+6]=true;}
                if (type==10){notes[key+4]=true;notes[key+7]=true;notes[key+10]=true;}
                if (type==11){notes[key+4]=true;notes[key+7]=true;notes[key+11]=true;}
                if (type==12){notes[key+3]=true;notes[key+7]=true;notes[key+10]=true;}
                if (type==13){notes[key+3]=true;notes[key+6]=true;notes[key+9]=true;}
                if (type==14){notes[key+3]=true;notes[key+6]=true;notes[key+10]=true;}
                if (type==15){notes[key+3]=true;notes[key+7]=true;notes[key+11]=true;}
                if (type==16){notes[key+4]=true;notes[key+8]=true;notes[key+10]=true;}
                if (type==17){notes[key+4]=true;notes[key+8]=true;notes[key+11]=true;}
                if (type==18){notes[key+3]=true;notes[key+6]=true;notes[key+11]=true;}
                if (type==19){notes[key+4]=true;notes[key+7]=true;notes[key+9]=true;}
                if (type==20){notes[key+3]=true;notes[key+7]=true;notes[key+9]=true;}
                if (type==21){notes[key+3]=true;notes[key+7]=true;notes[key+8]=true;}
            }


                return notes;
        }


    /**
     * The first template that matches wins, and four-note chords are tried before triads. A set
     * holding C, E, G and B♭ therefore reports C7, not C.
     */
    public static ChordSymbol findChord(boolean[] note){
         int a;  // a is the chord root
        // 7th chords
        a=findRoot(note,new int[]{0,4,7,10});
        if(a>-1)return new ChordSymbol(a,10);//_7

        a=findRoot(note,new int[]{0,4,7,11});
        if(a>-1)return new ChordSymbol(a,11);//_M7

        a=findRoot(note,new int[]{0,3,7,10});
        if(a>-1)return new ChordSymbol(a,12);//_m7

        a=findRoot(note,new int[]{0,3,6,9});
        if(a>-1)return new ChordSymbol(a,13);//_dim7

        a=findRoot(note,new int[]{0,3,6,10});
        if(a>-1)return new ChordSymbol(a,14);//_ø

        a=findRoot(note,new int[]{0,3,7,11});
        if(a>-1)return new ChordSymbol(a,15);//_mM7

        a=findRoot(note,new int[]{0,4,8,10});
        if(a>-1)return new ChordSymbol(a,16);//_aug7

        a=findRoot(note,new int[]{0,4,8,11});
        if(a>-1)return new ChordSymbol(a,17);//_M7#5

        a=findRoot(note,new int[]{0,3,6,11});
        if(a>-1)return new ChordSymbol(a,18);//_mM7♭5

        a=findRoot(note,new int[]{0,4,7,9});
        if(a>-1)return new ChordSymbol(a,19);//_6

        a=findRoot(note,new int[]{0,3,7,9});
        if(a>-1)return new ChordSymbol(a,20);//_m6

        a=findRoot(note,new int[]{0,3,7,8});
        if(a>-1)return new ChordSymbol(a,21);//_m-6

        // Triads
        a=findRoot(note,new int[]{0,4,7});
        if(a>-1)return new ChordSymbol(a,0);//_maj

        a=findRoot(note,new int[]{0,3,7});
        if(a>-1)return new ChordSymbol(a,1);//_min

        a=findRoot(note,new int[]{0,3,6});
        if(a>-1)return new ChordSymbol(a,2);//_dim

        a=findRoot(note,new int[]{0,4,8});
        if(a>-1)return new ChordSymbol(a,3);//_aug

        a=findRoot(note,new int[]{0,5,7});
        if(a>-1)return new ChordSymbol(a,4);//_sus4

        a=findRoot(note,new int[]{0,2,7});
        if(a>-1)return new ChordSymbol(a,5);//_sus2

        a=findRoot(note,new int[]{0,5,8});
        if(a>-1)return new ChordSymbol(a,6);//_aug5sus4

        a=findRoot(note,new int[]{0,5,6});
        if(a>-1)return new ChordSymbol(a,7);//_dim5sus4

        a=findRoot(note,new int[]{0,2,8});
        if(a>-1)return new ChordSymbol(a,8);//_aug5sus2

        a=findRoot(note,new int[]{0,2,6});
        if(a>-1)return new ChordSymbol(a,9);//_dim5sus2

        return null;
    }
}
